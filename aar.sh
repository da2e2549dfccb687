#!/usr/bin/env bash
# Maven puts no AAR on a class path. This explodes the AARs that the dependency plugin copied to
# target/aars, puts their classes in target/classes (test-only ones in target/test-classes), and
# links src/main/res with the libraries' res through aapt: R.java for the app and each library
# package, the resource APK, and the test_config.properties through which Robolectric finds both.
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes/com/android/tools $t/test-classes
res=()
packages=()
for f in $(cd $t/aars/test && find . -name '*.aar' | sort); do
    d=$t/aar/$(dirname "${f#./}" | tr / _)
    unzip -q -o "$t/aars/test/$f" -d "$d"
    out=$t/test-classes
    if [ -f "$t/aars/main/$f" ]; then
        out=$t/classes
        if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            res+=(-S "$d/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
        fi
    fi
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.pribenia.technology.solutions.smart.manager.battery.saver
PROPS
