/*
 * Robolectric tests of the user data file lists. createFile writes zero-filled files under
 * external storage with a fixed modified time. open presses a kind's button on UserDataActivity
 * and builds DetailActivity from the intent it started. The tests check that only files of the
 * chosen kind are listed and that checked files leave both the disk and the list. They also check
 * how APK rows show their size and icon, and how bytesToHuman rounds.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.DetailActivity;
import com.pribenia.technology.solutions.smart.manager.battery.saver.activities.UserDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    /**
     * A fixed time in milliseconds, so each row's date text can be predicted with the same format.
     */
    private static final long MODIFIED = 1_700_000_000_000L;

    private static File createFile(String path, int bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // The parent folders are created first, because FileOutputStream fails when a folder is
        // missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        file.setLastModified(MODIFIED);
        return file;
    }

    /** Opens the list of one kind through UserDataActivity's button for it. */
    private static DetailActivity open(int button) {
        UserDataActivity userData = Robolectric.buildActivity(UserDataActivity.class).setup().get();
        userData.findViewById(button).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(userData).getNextStartedActivity()).setup().get();
        // Runs pending main-looper work, so the rows exist before callers read them.
        ShadowLooper.idleMainLooper();
        return detail;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsFilesOfTheChosenKindAndDeletesTheCheckedOnes() throws Exception {
        File first = createFile("Music/first.mp3", 512);
        // second.MP3 has an uppercase extension and sits at the storage root, yet both audio files
        // must be listed. The PDF must stay out of the audio list.
        File second = createFile("second.MP3", 2048);
        createFile("Documents/report.pdf", 100);

        DetailActivity audio = open(R.id.btn_audio);
        ListView list = (ListView) audio.findViewById(R.id.detail_list);
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the row order, so it picks the row for first.mp3 by its name.
        View firstRow = list.getChildAt(text(list.getChildAt(0), R.id.name).equals("first.mp3") ? 0 : 1);
        // The size line is the date, two spaces, then the size, and 512 bytes stays in bytes.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(MODIFIED) + "  512 B", text(firstRow, R.id.size));

        ((CheckBox) firstRow.findViewById(R.id.checkbox)).setChecked(true);
        // Only the checked first.mp3 is deleted. The unchecked file stays, and the list drops to
        // one row.
        audio.findViewById(R.id.btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("second.MP3", text(list.getChildAt(0), R.id.name));

        list = (ListView) open(R.id.btn_documents).findViewById(R.id.detail_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("report.pdf", text(list.getChildAt(0), R.id.name));
    }

    @Test
    public void apkFilesShowTheirSizeAndAnUnreadableOneKeepsTheDefaultIcon() throws Exception {
        // 1536 zero bytes are no valid APK, so the row keeps the platform's default app icon. The
        // size shows as 1.5 KB.
        createFile("Download/broken.apk", 1536);
        ListView list = (ListView) open(R.id.btn_apk).findViewById(R.id.detail_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("1.5 KB", text(row, R.id.size));
        ImageView icon = (ImageView) row.findViewById(R.id.img);
        assertEquals(android.R.drawable.sym_def_app_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anApkWhoseIconIsNoBitmapShowsIt() throws Exception {
        File apk = createFile("Download/vector.apk", 1024);
        PackageInfo info = new PackageInfo();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "org.example.vector";
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Archive info is faked for this path, giving a package name by which the row can look up
        // the icon.
        shadowOf(packageManager).setPackageArchiveInfo(apk.getPath(), info);
        ColorDrawable vectorIcon = new ColorDrawable(Color.BLUE);
        // A ColorDrawable is not a BitmapDrawable, so this test checks that a non-bitmap icon is
        // shown as it is.
        shadowOf(packageManager).setUnbadgedApplicationIcon("org.example.vector", vectorIcon);
        ListView list = (ListView) open(R.id.btn_apk).findViewById(R.id.detail_list);
        assertEquals(vectorIcon, ((ImageView) list.getChildAt(0).findViewById(R.id.img)).getDrawable());
    }

    @Test
    public void bytesToHumanKeepsAtMostOneDecimal() {
        // 512 stays "512 B". 300 MB divides evenly and shows no decimal. 1536 MB is 1.5 GB and
        // keeps one decimal.
        assertEquals("512 B", DetailActivity.bytesToHuman(512));
        assertEquals("300 MB", DetailActivity.bytesToHuman(300L * 1024 * 1024));
        assertEquals("1.5 GB", DetailActivity.bytesToHuman(1536L * 1024 * 1024));
    }
}
