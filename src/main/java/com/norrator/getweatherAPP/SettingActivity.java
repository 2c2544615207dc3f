/*
 * Shows the settings layout with a colored status bar and reports RESULT_OK to its caller however
 * it is closed.
 */
package com.norrator.getweatherAPP;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norrator.base.SystemBarUtils;

public final class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        SystemBarUtils.fillStatusBar(this, Color.rgb(33, 98, 159));

        // Set at creation, so the caller receives OK even on a back press.
        setResult(RESULT_OK);
    }
}
