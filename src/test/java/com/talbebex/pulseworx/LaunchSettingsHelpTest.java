/*
 * Checks the launch screen, Settings and Help against the app's real resources, with no gateway
 * running. setUp installs a fresh AppState before each test, because PWXApplication's statics
 * outlive a single test. The menu and colour checks depend on the static preference fields being
 * reloaded, either by getPreferences after a direct write or by onActivityResult, as a return from
 * Settings would do.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launch screen, Settings and Help, with the app's own resources. */
@RunWith(RobolectricTestRunner.class)
public class LaunchSettingsHelpTest {

    PWXApplication app;

    @Before
    public void setUp() {
        app = (PWXApplication) RuntimeEnvironment.getApplication();
        // A new AppState keeps state left by an earlier test out of this one.
        PWXApplication.appState = new PWXApplication.AppState();
    }

    /**
     * A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill. Titles follow the
     * preferences at the moment of the call, so the menu is built again after the address changes.
     */
    static Menu optionsMenu(android.app.Activity activity) {
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void launchShowsVersionAndConnectItemFollowsTheAddress() {
        PWXApp launch = Robolectric.buildActivity(PWXApp.class).setup().get();
        String title = ((TextView) launch.findViewById(R.id.title_bar)).getText().toString();
        assertTrue(title, title.endsWith(" 1.0.7"));
        assertEquals(View.VISIBLE, launch.findViewById(R.id.splash).getVisibility());

        Menu menu = optionsMenu(launch);
        assertEquals("Use Settings To Get Started", menu.findItem(R.id.menu_connect).getTitle().toString());
        assertEquals("Settings", menu.findItem(R.id.menu_prefs).getTitle().toString());
        assertEquals("Help", menu.findItem(R.id.menu_help).getTitle().toString());

        // The write alone does not change the connect item; getPreferences reloads the statics,
        // and the rebuilt menu then names the address.
        PWXApplication.prefs.edit().putString("ip_address_preference", "10.1.2.3").commit();
        PWXApplication.getPreferences();
        menu = optionsMenu(launch);
        assertEquals("Connect to 10.1.2.3", menu.findItem(R.id.menu_connect).getTitle().toString());

        // Robolectric records the intent the Settings item starts instead of opening the screen.
        shadowOf(launch).clickMenuItem(R.id.menu_prefs);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(SettingsPreferences.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void settingsHoldEveryKeyAndAPickedColourIsReloaded() {
        SettingsPreferences settings = Robolectric.buildActivity(SettingsPreferences.class).setup().get();
        // Every key must resolve to a preference. The key is the assertion message, so a failure
        // names the missing one.
        String[] keys = {"connect_mode_preference", "ip_address_preference", "ip_address_preference_secondary",
            "ip_port_preference", "ip_port_preference_secondary", "username_preference", "password_preference",
            "username_preference_secondary", "password_preference_secondary", "timeout_preferences",
            "home_display", "enable_home_display", "ui_vibrator", "app_fg_color", "app_bg_color", "folder_on_color"};
        for (String key : keys) {
            assertNotNull(key, settings.findPreference(key));
        }

        // open the text colour's picker, touch the top right of its square (full saturation and
        // value at the white default's hue 0, so red) and press OK
        Preference fg = settings.findPreference("app_fg_color");
        fg.performClick(settings.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View square = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // The square is measured to exactly 240 by 240, so the touch at x 240, y 0 lands on its
        // top right corner. Unmeasured, the view would have no size to map the touch onto.
        int size = View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY);
        square.measure(size, size);
        long now = SystemClock.uptimeMillis();
        square.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 0, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending work lets the OK click store the colour before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Reading the default preferences file by name shows the picker stored the colour where
        // the app loads it from.
        SharedPreferences prefs = app.getSharedPreferences("com.talbebex.pulseworx_preferences", 0);
        assertEquals(0xffff0000, prefs.getInt("app_fg_color", 0));

        prefs.edit().putString("connect_mode_preference", "3").putString("timeout_preferences", "5000").commit();
        PWXApp launch = Robolectric.buildActivity(PWXApp.class).setup().get();
        // Delivering the result reloads the stored values into the statics, and the mode and
        // timeout stay strings.
        launch.onActivityResult(3, 0, null);
        assertEquals(0xffff0000, PWXApplication.fg_color);
        assertEquals("3", PWXApplication.mConnectMode);
        assertEquals("5000", PWXApplication.mIPTimeout);
    }

    @Test
    public void helpShowsBothVersionsAndTheObjectHelp() {
        // The gateway version is set before HelpMain is built, because its text is formed at setup
        // from both versions.
        PWXApplication.svrversion = "2.4";
        HelpMain help = Robolectric.buildActivity(HelpMain.class).setup().get();
        assertEquals("App: 1.0.7, Gateway: 2.4",
            ((TextView) help.findViewById(R.id.textViewVersion)).getText().toString());

        HelpDevice device = Robolectric.buildActivity(HelpDevice.class).setup().get();
        assertEquals(app.getString(R.string.object_main_body),
            ((TextView) device.findViewById(R.id.pwxhelpbody)).getText().toString());
    }

    /** Each resource that exists has the id that the committed R gives it. */
    @Test
    public void resourcesHaveTheIdsOfR() throws Exception {
        int found = 0;
        // Walks every nested class of R by reflection. styleable is skipped because its int fields
        // are indexes into attribute arrays, not resource ids.
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                if (field.getType() != int.class || type.getSimpleName().equals("styleable")) continue;
                int id = app.getResources().getIdentifier(field.getName(), type.getSimpleName(), app.getPackageName());
                // getIdentifier returns 0 for a name with no resource, so only resources that
                // exist are compared with R.
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
                    found++;
                }
            }
        }
        // Without this count the test would pass even if no lookup ever succeeded; more than 100
        // matches shows the comparison ran.
        assertTrue(found > 100);
    }
}
