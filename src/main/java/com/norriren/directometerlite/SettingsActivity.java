/*
 * Shows a list of settings rows whose presence and text reflect values stored in the private
 * "settings" preferences, and turns each row tap into a change of both the row text and the stored
 * value. Which rows exist depends on two device checks made in onCreate, so the click listener
 * works out which setting was tapped from its position plus those two flags. On M and later,
 * turning GPS on may first need a runtime location permission; the result arrives in
 * onRequestPermissionsResult, which can fall back to a dialog leading to the system app-details
 * page. Extra buttons reset stored flags or restore defaults and restart the screen.
 */
package com.norriren.directometerlite;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norriren.directometerFree.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {

    /**
     * Set on every row tap to the tapped row's text view, so it stays null until the first tap;
     * onRequestPermissionsResult relies on that null to tell whether a row exists to update.
     */
    private TextView selectedItemText;
    /**
     * Created once in onCreate and shared by every handler; each write ends in apply, so later
     * reads of the same preferences see it at once.
     */
    private SharedPreferences.Editor editor;

    private final String screenOrientKey = "screenOrient";
    private final String keepScreenOnKey = "keepScreenOn";
    private final String locFormatKey = "locFormat";

    /**
     * Both flags are fixed in onCreate before the list is built and decide row indices: with both
     * true the rows are orientation 0, GPS 1, keep-screen 2, format 3; with neither, keep-screen
     * 0, format 1.
     */
    private boolean supportsOrientationToggle = false;
    private boolean hasGps = false;

    /**
     * Two-state toggle driven by the displayed text: if the row shows trueTextRes it flips to
     * falseTextRes and stores false, otherwise it shows trueTextRes and stores true. The row text
     * must therefore match one of the two strings exactly.
     */
    private void toggleSetting(int trueTextRes, int falseTextRes, String key) {
        // The current state is read from the visible text rather than from preferences, so the row
        // text and stored boolean flip together.
        if (selectedItemText.getText().toString().equals(getString(trueTextRes))) {
            selectedItemText.setText(getString(falseTextRes));
            editor.putBoolean(key, false).apply();
        } else {
            selectedItemText.setText(getString(trueTextRes));
            editor.putBoolean(key, true).apply();
        }
    }

    /**
     * Maps stored value 0, 1 or 2 to unspecified, portrait or landscape, using the user- or
     * sensor- variant where the API level provides it; any other value leaves the requested
     * orientation unchanged.
     */
    static void setScreenOrientation(Activity activity, int orientation) {
        switch (orientation) {
            case 0:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    private boolean hasLocationPermission() {
        // Before M, permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean supportsOrientation(Activity activity) {
        // Below HONEYCOMB_MR2 both orientations are assumed to work; from there on the device must
        // report both the portrait and landscape screen features.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 || (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT) &&
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermission() {
        // Request code 1 is not checked by onRequestPermissionsResult, which treats any result as
        // this request.
        requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionSettingsDialog() {
        // Targets this app's own details page in system settings, where a permission the system
        // will no longer prompt for can still be granted.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        // If no activity can handle the intent, the same message is shown with only an OK button.
        if (intent.resolveActivity(getPackageManager()) != null) {
            new AlertDialog.Builder(this).setMessage(R.string.cantRequestPermissionAnyMore)
                    .setPositiveButton(R.string.gotoAppSettings,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(intent);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    }).show();
        } else {
            new AlertDialog.Builder(this).setMessage(R.string.cantRequestPermissionAnyMore)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    }).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result is ignored. A denial where the system no longer offers a rationale, such
        // as after the user chose not to be asked again, leads to the settings dialog; a denial
        // that can still be retried changes nothing.
        if (grantResults.length > 0)
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A rotation while the prompt was open rebuilt the screen and no row of it was tapped,
                // so it is rebuilt once more to show the stored value.
                if (selectedItemText == null)
                    recreate();
                else
                    selectedItemText.setText(getString(R.string.useGPS));
                // Written in both branches, so a rebuilt screen reads 1 with permission granted
                // and shows the GPS row as on.
                editor.putInt("useGPSnew", 1).apply();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
                showPermissionSettingsDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate and setContentView, so only the light
        // style is applied here; in night mode the manifest theme is kept.
        if (!UiModeHelper.isNightMode(getResources().getConfiguration()))
            setTheme(R.style.AppThemeLight);

        // Private mode, so only this app reads these values.
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        editor = preferences.edit();

        // Applies the stored orientation before any layout is built.
        setScreenOrientation(this, preferences.getInt(screenOrientKey, 0));

        editor.putBoolean("appLaunch", false).apply();

        // The order of the adds below fixes the row positions the click listener decodes.
        List<String> settings = new ArrayList<>();

        // Device supports both portrait and landscape, screen orientation toggle should always be the first toggle item
        if (supportsOrientation(this)) {
            supportsOrientationToggle = true;
        }
        // Has GPS
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            hasGps = true;
        }
        // Screen orientation button text
        if (supportsOrientationToggle) {
            // Any stored value other than 1 or 2 shows the generic text, which the click cycle
            // treats as state 0.
            switch (preferences.getInt(screenOrientKey, 0)) {
                case 1:
                    settings.add(getString(R.string.screenOrientPort));
                    break;
                case 2:
                    settings.add(getString(R.string.screenOrientLand));
                    break;
                default:
                    settings.add(getString(R.string.screenOrient));
            }
        }
        // GPS toggle button text, should always be the second toggle item if present
        if (hasGps) {
            // GPS shows as on only when the stored value is 1 (default 1) and permission is held,
            // so a revoked permission shows the row as off without changing the stored value.
            if (preferences.getInt("useGPSnew", 1) == 1 && hasLocationPermission())
                settings.add(getString(R.string.useGPS));
            else
                settings.add(getString(R.string.useGPSNo));
        }
        // Keep screen on button text
        if (preferences.getBoolean(keepScreenOnKey, false)) {
            settings.add(getString(R.string.screenOnYes));
        } else {
            settings.add(getString(R.string.screenOnNo));
        }
        // Location format text
        if (preferences.getBoolean(locFormatKey, true)) {
            settings.add(getString(R.string.locFormatDg));
        } else {
            settings.add(getString(R.string.locFormatDc));
        }

        // Called after the row texts are computed, keeping setTheme ahead of it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Every row uses layout_record, and the click listener finds the row text through the same
        // listRecordText id.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.layout_record,
                R.id.listRecordText, settings);

        ListView listView = findViewById(R.id.lstSettings);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                selectedItemText = view.findViewById(R.id.listRecordText);

                // Orientation cycles generic, portrait, landscape, generic; each step updates the
                // text, stores 1, 2 or 0, and applies it at once. Later branches map positions by
                // example: with only GPS present, position 1 is keep-screen (one flag true, so the
                // XOR holds) and 2 is format; with neither, the bare position checks 0 and 1 pick
                // those rows.
                if (position == 0 && supportsOrientationToggle) {
                    // OnClick for the CycleScreenOrientation button
                    if (selectedItemText.getText().toString().equals(getString(R.string.screenOrient))) {
                        selectedItemText.setText(getString(R.string.screenOrientPort));
                        editor.putInt(screenOrientKey, 1).apply();
                        setScreenOrientation(SettingsActivity.this, 1);
                    } else if (selectedItemText.getText().toString().equals(getString(R.string.screenOrientPort))) {
                        selectedItemText.setText(getString(R.string.screenOrientLand));
                        editor.putInt(screenOrientKey, 2).apply();
                        setScreenOrientation(SettingsActivity.this, 2);
                    } else {
                        selectedItemText.setText(getString(R.string.screenOrient));
                        editor.putInt(screenOrientKey, 0).apply();
                        setScreenOrientation(SettingsActivity.this, 0);
                    }
                } else if ((position == 1 && supportsOrientationToggle && hasGps) ||
                        (position == 0 && hasGps)) {

                    // Without permission, tapping a row that shows off asks for permission instead
                    // of toggling; the row text changes later in the permission callback.
                    // Otherwise the row toggles between on (1) and off (0).
                    boolean hasLocationPermission = hasLocationPermission();

                    // OnClick for the UseGPS button if has permission or location is turned off
                    if (!hasLocationPermission && !selectedItemText.getText().equals(getString(R.string.useGPS))) {
                        // 'Set Location On' wants to be clicked
                        if (!hasLocationPermission)
                            requestLocationPermission();
                    } else {

                        // OnClick for the UseGPS button if has permission
                        if (selectedItemText.getText().toString().equals(getString(R.string.useGPS))) {
                            selectedItemText.setText(getString(R.string.useGPSNo));
                            editor.putInt("useGPSnew", 0).apply();
                        } else {
                            selectedItemText.setText(getString(R.string.useGPS));
                            editor.putInt("useGPSnew", 1).apply();
                        }
                    }

                } else if ((position == 2 && supportsOrientationToggle && hasGps) ||
                        (position == 1 && hasGps ^ supportsOrientationToggle) ||
                        position == 0) // OnClick for the KeepScreenOn Button
                    toggleSetting(R.string.screenOnYes, R.string.screenOnNo, keepScreenOnKey);
                else if ((position == 3 && supportsOrientationToggle && hasGps) ||
                        (position == 2 && hasGps ^ supportsOrientationToggle) ||
                        position == 1) // OnClick for the LatLon Button
                    toggleSetting(R.string.locFormatDg, R.string.locFormatDc, locFormatKey);

                // The text changed in place, so it is announced for screen readers; the call
                // exists only from JELLY_BEAN.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    selectedItemText.announceForAccessibility(selectedItemText.getText());
            }
        });

        View btnAbout = findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the about screen; this activity stays in the back stack.
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });


        View btnResetWarning = findViewById(R.id.btnResetWarning);
        btnResetWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both keys go out in one apply, so they are saved together.
                editor.putString("skipMessage", "NOT checked");
                editor.putBoolean("eula", false);
                editor.apply();
            }
        });

        View btnDefaults = findViewById(R.id.btnDefaults);
        btnDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the same defaults that onCreate falls back to when reading; the literal
                // keys match the field constants.
                editor.putString("skipMessage", "NOT checked");
                editor.putInt("useGPSnew", 1);
                editor.putBoolean("keepScreenOn", false);
                editor.putInt("screenOrient", 0);
                editor.putBoolean("locFormat", true);
                editor.putBoolean("eula", false);
                editor.apply();

                // Starting a fresh instance and finishing this one rebuilds every row text and
                // reapplies orientation 0 from the new values.
                startActivity(new Intent(SettingsActivity.this, SettingsActivity.class));
                finish();
            }
        });
    }
}
