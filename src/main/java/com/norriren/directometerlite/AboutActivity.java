/*
 * Shows the about screen, applying the light theme unless the configuration is in night mode; the
 * theme is set before super.onCreate so the inflated layout uses it.
 */
package com.norriren.directometerlite;

import android.app.Activity;
import android.os.Bundle;

import com.norriren.directometerFree.R;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!UiModeHelper.isNightMode(getResources().getConfiguration()))
            setTheme(R.style.AppThemeLight);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
