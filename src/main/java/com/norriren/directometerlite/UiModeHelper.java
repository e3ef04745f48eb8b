/*
 * Reports whether a configuration's night-mode bits say night; SettingsActivity uses this to
 * choose between its default and light themes.
 */
package com.norriren.directometerlite;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;

class UiModeHelper {
    @TargetApi(Build.VERSION_CODES.FROYO)
    static boolean isNightMode(Configuration configuration) {
        switch (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            default:
                return false;
        }
    }
}
