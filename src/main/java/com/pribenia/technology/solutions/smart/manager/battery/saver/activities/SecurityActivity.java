/*
 * Shows the security screen with a native express ad whose container becomes visible when an ad
 * loads. action runs from onCreate and again from every onResume, so the first start issues two ad
 * requests and each later resume issues one. isAppInstalled is a static helper that checks whether
 * a package is installed by looking it up through PackageManager.
 */
package com.pribenia.technology.solutions.smart.manager.battery.saver.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.pribenia.technology.solutions.smart.manager.battery.saver.R;

public class SecurityActivity extends AppCompatActivity {
    LinearLayout mAdLayout;
    TextView mTxtSecure;
    ImageView mSecureImg;
    NativeExpressAdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_layout);
        initialize();
        action();
    }

    @Override
    protected void onResume() {
        super.onResume();
        action();
    }

    private void initialize(){
        mTxtSecure = (TextView)findViewById(R.id.txtsecure);
        mSecureImg = (ImageView)findViewById(R.id.securityimg);
        mAdLayout=(LinearLayout) findViewById(R.id.adlayout) ;
        adView = (NativeExpressAdView)findViewById(R.id.adView);
    }
    private void action(){
        AdRequest request = new AdRequest.Builder()
                .build();

        // Start loading the ad
        adView.loadAd(request);
        // Create ad listener
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad container keeps its layout visibility until the first load succeeds.
                mAdLayout.setVisibility(View.VISIBLE);

            }
        });
    }
    /**
     * True when getApplicationInfo finds the package, false when it throws NameNotFoundException;
     * flags 0 requests no extra data.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
