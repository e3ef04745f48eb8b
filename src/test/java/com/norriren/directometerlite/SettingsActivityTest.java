/*
 * Robolectric tests that launch the app, seed or read the "settings" preferences, tap rows of the
 * settings list and check the row texts, stored values, requested orientation, permission flow and
 * buttons. The device() helper sets which features and permission the device has, and the test
 * expects those to decide which rows appear and where they sit. start() and launch() create an
 * activity and keep its controller, and the list helpers always read that latest activity. tap()
 * also checks that each tap announces the row's new text.
 */
package com.norriren.directometerlite;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.norriren.directometerFree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The activity is expected to use this same preference file, so tests seed it before launch
     * and read it afterwards.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("settings", Application.MODE_PRIVATE);
    private final AccessibilityManager accessibility =
            (AccessibilityManager) app.getSystemService(Application.ACCESSIBILITY_SERVICE);
    /**
     * Both fields are overwritten by every start(), so list(), row() and tap() always act on the
     * most recently started activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * Accessibility must be enabled for announcements to be sent and recorded by the shadow
     * manager, which tap() inspects.
     */
    @Before
    public void announceTaps() {
        shadowOf(accessibility).setEnabled(true);
    }

    /**
     * Portrait is always supported; landscape support decides whether an orientation row exists,
     * the GPS feature decides whether a GPS row exists, and permitted grants or denies fine
     * location.
     */
    private void device(boolean bothOrientations, boolean gps, boolean permitted) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT, true);
        pm.setSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE, bothOrientations);
        pm.setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, gps);
        if (permitted)
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        else
            shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
    }

    /** Starts whatever activity the intent names, as Android does. */
    private Activity start(Intent intent) throws Exception {
        // Robolectric does not start activities from intents, so the component's class name is
        // loaded and built directly; setup() runs create, start and resume so the views exist.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Opens the app from its launcher entry. */
    private Activity launch() throws Exception {
        // The manifest's launcher intent is used, so the tests also check which activity the app
        // opens with.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private ListView list() {
        ListView list = activity.findViewById(R.id.lstSettings);
        // Without a real layout pass the ListView has no child views, so the shadow inflates the
        // adapter's rows for getChildAt.
        shadowOf(list).populateItems();
        return list;
    }

    private String row(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.listRecordText)).getText().toString();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // list() is fetched again on each pass, so the count reflects the adapter as it is now.
        for (int i = 0; i < list().getChildCount(); i++)
            rows.add(row(i));
        return rows;
    }

    /** Taps a row and checks that its text, new or not, was announced. */
    private String tap(int position) {
        // Events accumulate across taps, so the loop keeps the last announcement; if none was
        // sent, announced stays null and the assertion fails.
        shadowOf(list()).performItemClick(position);
        String announced = null;
        for (AccessibilityEvent event : shadowOf(accessibility).getSentAccessibilityEvents())
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT)
                announced = event.getText().get(0).toString();
        assertEquals(row(position), announced);
        return row(position);
    }

    private String text(int res) {
        return app.getString(res);
    }

    @Test
    public void opensWithRowsFromStoredSettingsAndDevice() throws Exception {
        device(true, true, true);
        // Seeds orientation 2, screen kept on, locFormat false and appLaunch true; the test
        // expects appLaunch to be cleared to false once the screen opens.
        prefs.edit().putInt("screenOrient", 2).putBoolean("keepScreenOn", true)
                .putBoolean("locFormat", false).putBoolean("appLaunch", true).commit();

        assertTrue(launch() instanceof SettingsActivity);

        // Row order is orientation, GPS, screen-on, location format; with useGPSnew unset the GPS
        // row reads as on.
        assertEquals(Arrays.asList(text(R.string.screenOrientLand), text(R.string.useGPS),
                text(R.string.screenOnYes), text(R.string.locFormatDc)), rows());
        // Stored orientation 2 maps to a user-landscape request, applied as the screen opens.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        assertFalse(prefs.getBoolean("appLaunch", true));
    }

    @Test
    public void lightThemeByDayManifestThemeByNight() throws Exception {
        device(true, true, true);
        // By day the light theme is applied; at night the activity keeps the manifest's Material
        // theme.
        assertEquals(R.style.AppThemeLight, launch().getThemeResId());

        // The qualifier change affects activities started after it, so the second launch builds a
        // new activity under night mode.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals(android.R.style.Theme_Material, launch().getThemeResId());
    }

    @Test
    public void isNightModeReadsOnlyTheNightBits() {
        Configuration configuration = new Configuration();
        // The car type bits share uiMode with the night bits, so night mode must be read through
        // the night mask: NIGHT_YES counts, UNDEFINED does not.
        configuration.uiMode = Configuration.UI_MODE_TYPE_CAR | Configuration.UI_MODE_NIGHT_YES;
        assertTrue(UiModeHelper.isNightMode(configuration));
        configuration.uiMode = Configuration.UI_MODE_TYPE_CAR | Configuration.UI_MODE_NIGHT_UNDEFINED;
        assertFalse(UiModeHelper.isNightMode(configuration));
    }

    @Test
    public void orientationRowCyclesStoresAndRequests() throws Exception {
        device(true, false, true);
        launch();
        // Starting from an unset value, taps cycle 1, 2, 0: e.g. i = 0 expects stored (0 + 1) % 3
        // = 1, the portrait label and a user-portrait request; i = 2 returns to 0, the generic
        // label and an unspecified request.
        int[] requested = { ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED };
        int[] shown = { R.string.screenOrientPort, R.string.screenOrientLand, R.string.screenOrient };
        for (int i = 0; i < 3; i++) {
            assertEquals(text(shown[i]), tap(0));
            assertEquals((i + 1) % 3, prefs.getInt("screenOrient", -1));
            assertEquals(requested[i], activity.getRequestedOrientation());
        }
    }

    @Test
    public void gpsRowTogglesWhenPermitted() throws Exception {
        // Without landscape support there is no orientation row, so GPS is row 0; unset means on,
        // so the first tap turns it off and stores 0.
        device(false, true, true);
        launch();
        assertEquals(text(R.string.useGPSNo), tap(0));
        assertEquals(0, prefs.getInt("useGPSnew", -1));
        assertEquals(text(R.string.useGPS), tap(0));
        assertEquals(1, prefs.getInt("useGPSnew", -1));
    }

    @Test
    public void gpsRowAsksForPermissionAndAGrantTurnsItOnAlsoAfterARotation() throws Exception {
        // Both variants run in one test on one app, so preferences are cleared on each pass.
        for (boolean rotated : new boolean[] { false, true }) {
            prefs.edit().clear().commit();
            // The rotated variant also enables landscape, which adds the orientation row and moves
            // GPS to row 1.
            device(rotated, true, false);
            launch();
            int gpsRow = rotated ? 1 : 0;
            // With the permission denied, the tap leaves the row reading off and issues a request
            // for fine location only.
            assertEquals(text(R.string.useGPSNo), tap(gpsRow));
            assertEquals(Arrays.asList(ACCESS_FINE_LOCATION),
                    Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

            // The screen is turned while the prompt is open, so a new instance gets the result.
            if (rotated) {
                // configurationChange() destroys and recreates the activity, so the result below
                // reaches a fresh instance, as after a real rotation.
                RuntimeEnvironment.setQualifiers("+land");
                activity = controller.configurationChange().get();
            }
            // There is no system prompt here, so the grant is applied to the shadow app and the
            // result callback is called by hand.
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
            activity.onRequestPermissionsResult(1, new String[] { ACCESS_FINE_LOCATION }, new int[] { PERMISSION_GRANTED });
            // Runs any work the callback posted to the main thread before the row is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Reads the activity from the controller again so row() sees the instance that got the
            // result.
            activity = controller.get();
            assertEquals(text(R.string.useGPS), row(gpsRow));
            assertEquals(1, prefs.getInt("useGPSnew", -1));
        }
    }

    @Test
    public void finalGpsDenialOffersTheAppsSettingsPage() throws Exception {
        device(false, true, false);
        // Registers a resolver for the app-details intent so the activity can find a settings page
        // for this package.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settingsApp);
        // GPS stored as off, so the tap is an attempt to turn it on and asks for the permission.
        prefs.edit().putInt("useGPSnew", 0).commit();
        launch();
        tap(0);

        // The rationale flag is false by default, so this denial is final and the dialog appears
        // with a yes button and a "no" button.
        activity.onRequestPermissionsResult(1, new String[] { ACCESS_FINE_LOCATION }, new int[] { PERMISSION_DENIED });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.cantRequestPermissionAnyMore), shadowOf(dialog).getMessage().toString());
        assertEquals(text(R.string.no), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The click's effect runs on the main looper, hence the idle before reading the started
        // intent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(details.getAction(), started.getAction());
        assertEquals(details.getData(), started.getData());
        // Going to the settings page does not turn GPS on; the row and stored value stay off.
        assertEquals(text(R.string.useGPSNo), row(0));
        assertEquals(0, prefs.getInt("useGPSnew", -1));
    }

    @Test
    public void gpsDenialShowsOnlyOkWithoutSettingsPageAndNothingWhileAndroidStillAsks() throws Exception {
        device(false, true, false);
        launch();
        tap(0);
        String[] permissions = { ACCESS_FINE_LOCATION };

        // While Android would still show its prompt again, a denial shows no dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(1, permissions, new int[] { PERMISSION_DENIED });
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A final denial with no resolvable settings page gives a dialog with only OK; the
        // negative button is hidden.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        activity.onRequestPermissionsResult(1, permissions, new int[] { PERMISSION_DENIED });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void keepScreenOnRowToggles() throws Exception {
        // Neither landscape nor GPS, so screen-on is row 0 and location format is row 1; unset
        // means off, so the first tap turns it on.
        device(false, false, true);
        launch();
        assertEquals(text(R.string.screenOnYes), tap(0));
        assertTrue(prefs.getBoolean("keepScreenOn", false));
        assertEquals(text(R.string.screenOnNo), tap(0));
        assertFalse(prefs.getBoolean("keepScreenOn", true));
    }

    @Test
    public void locationFormatRowToggles() throws Exception {
        device(false, false, true);
        launch();
        // Unset locFormat reads as true with the Dg label, so the first tap switches to Dc and
        // stores false.
        assertEquals(text(R.string.locFormatDc), tap(1));
        assertFalse(prefs.getBoolean("locFormat", true));
        assertEquals(text(R.string.locFormatDg), tap(1));
        assertTrue(prefs.getBoolean("locFormat", false));
    }

    @Test
    public void eachPositionMapsToItsSettingForEveryDevice() throws Exception {
        // Covers all four feature combinations: e.g. landscape without GPS gives gpsRow 1 and
        // screenOnRow 1, so three rows.
        for (boolean orientations : new boolean[] { false, true })
            for (boolean gps : new boolean[] { false, true }) {
                prefs.edit().clear().commit();
                device(orientations, gps, true);
                launch();
                int gpsRow = orientations ? 1 : 0;
                int screenOnRow = gpsRow + (gps ? 1 : 0);
                // Screen-on and location format are always present, so the count is screenOnRow +
                // 2.
                assertEquals(screenOnRow + 2, rows().size());

                if (orientations)
                    assertEquals(text(R.string.screenOrientPort), tap(0));
                if (gps)
                    assertEquals(text(R.string.useGPSNo), tap(gpsRow));
                assertEquals(text(R.string.screenOnYes), tap(screenOnRow));
                assertEquals(text(R.string.locFormatDc), tap(screenOnRow + 1));
                // A missing row must leave its setting unwritten, shown by the -1 fallback.
                assertEquals(orientations ? 1 : -1, prefs.getInt("screenOrient", -1));
                assertEquals(gps ? 0 : -1, prefs.getInt("useGPSnew", -1));
                assertTrue(prefs.getBoolean("keepScreenOn", false));
                assertFalse(prefs.getBoolean("locFormat", true));
            }
    }

    @Test
    public void aboutButtonOpensTheAboutScreen() throws Exception {
        device(true, true, true);
        launch().findViewById(R.id.btnAbout).performClick();

        // The button only records a started intent, so the test starts it itself and checks where
        // it leads.
        Activity about = start(shadowOf(activity).getNextStartedActivity());
        assertTrue(about instanceof AboutActivity);
        // The first child of the content frame is the view set by setContentView, expected to be a
        // TextView holding the about text.
        TextView shown = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(text(R.string.aboutText), shown.getText().toString());
    }

    @Test
    public void resetWarningButtonShowsMessageAndAgreementAgain() throws Exception {
        device(true, true, true);
        prefs.edit().putString("skipMessage", "checked").putBoolean("eula", true).commit();
        launch().findViewById(R.id.btnResetWarning).performClick();

        // Reset writes "NOT checked" and clears the agreement flag, so both the message and the
        // agreement show again.
        assertEquals("NOT checked", prefs.getString("skipMessage", null));
        assertFalse(prefs.getBoolean("eula", true));
    }

    @Test
    public void defaultsButtonRestoresDefaultsAndReopensTheScreen() throws Exception {
        device(true, true, true);
        // Seeds non-default values in every setting so the reset can be seen on each one.
        prefs.edit().putString("skipMessage", "checked").putInt("useGPSnew", 0).putBoolean("keepScreenOn", true)
                .putInt("screenOrient", 1).putBoolean("locFormat", false).putBoolean("eula", true).commit();
        Activity settings = launch();
        settings.findViewById(R.id.btnDefaults).performClick();

        // The defaults button finishes this screen and starts a new settings activity, which the
        // test starts by hand.
        assertTrue(settings.isFinishing());
        assertTrue(start(shadowOf(settings).getNextStartedActivity()) instanceof SettingsActivity);
        // Defaults are unspecified orientation, GPS on, screen not kept on and the Dg location
        // format.
        assertEquals(Arrays.asList(text(R.string.screenOrient), text(R.string.useGPS),
                text(R.string.screenOnNo), text(R.string.locFormatDg)), rows());
        // Defaults also reset the message and agreement flags, as the reset-warning button does.
        assertEquals("NOT checked", prefs.getString("skipMessage", null));
        assertEquals(1, prefs.getInt("useGPSnew", -1));
        assertEquals(0, prefs.getInt("screenOrient", -1));
        assertFalse(prefs.getBoolean("eula", true));
    }
}
