/*
 * Shows the launch screen and then starts websnap, passing along any extras it was launched with.
 * On Android 12 and later it starts websnap at once. On older versions it shows a version label
 * and starts websnap after 1.5 seconds. When websnap returns any result, the splash closes.
 */
package com.norrator.getweatherAPP;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {

    private TextView versionLabel = null;

    private void copyExtrasTo(Intent intent) {
        Bundle extras;
        if (getIntent() != null && getIntent().getExtras() != null) {
            extras = getIntent().getExtras();
            intent.putExtras(extras);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes regardless of request code or result, so going back from websnap does not return
        // to the splash.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before super.onCreate for the SplashScreen compatibility library to take
        // effect.
        SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        versionLabel =  findViewById(R.id.label_version);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // From Android 12 the system splash screen is shown, so there is no delay and no version
        // label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent =  new Intent(this, websnap.class);
            copyExtrasTo(intent);
            startActivityForResult( intent, 3);
        }
        else if (versionLabel != null) {
            WeakReference<Context> contextRef = new WeakReference<Context>(getBaseContext());
            versionLabel.setText("3.1.00(122)");

            // The launch is posted on the label, so it runs on the main thread after 1500 ms.
            versionLabel.postDelayed(() -> {
                Intent intent = new Intent();
                intent.setClass(contextRef.get(), websnap.class);
                copyExtrasTo(intent);
                startActivityForResult(intent, 3);
            }, 1500L);
        }
    }

}
