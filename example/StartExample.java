/*
 * Drives the app in Robolectric the way a user would, from Settings to the home display of a
 * gateway on this machine. The launch screen's menu opens Settings, which is built and filled
 * here, and the launch screen then gets a result. Connect runs until the launch screen finishes,
 * and the home display is built from the intent it started. Its cells are printed, and its window
 * is drawn into a bitmap.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talbebex.pulseworx.ObjectListDisplay;
import com.talbebex.pulseworx.PWXApp;
import com.talbebex.pulseworx.PWXApplication;
import com.talbebex.pulseworx.PWXBase;
import com.talbebex.pulseworx.R;
import com.talbebex.pulseworx.SettingsPreferences;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (example/start.sh runs it after starting the gateway stand-in): Robolectric
 * is the host that creates the app as Android would; this does a user's part. It enters the
 * stand-in's address in Settings, chooses Connect, waits for the home display, prints it and
 * saves a screenshot of it to target/home-display.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void connectAndShowTheHomeDisplay() throws Exception {
        // GATEWAY_PORT lets a script choose the port; when it is unset, 2101 is used.
        String port = System.getenv().getOrDefault("GATEWAY_PORT", "2101");

        PWXApp launch = Robolectric.buildActivity(PWXApp.class).setup().get();
        shadowOf(launch).clickMenuItem(R.id.menu_prefs);
        // Robolectric only records the activity the menu click started, so Settings is built here
        // and its preferences are set as a user's entries would be.
        SettingsPreferences settings = Robolectric.buildActivity(SettingsPreferences.class).setup().get();
        ((ListPreference) settings.findPreference("connect_mode_preference")).setValue("2");
        ((EditTextPreference) settings.findPreference("ip_address_preference")).setText("127.0.0.1");
        ((EditTextPreference) settings.findPreference("ip_port_preference")).setText(port);
        settings.finish();
        launch.onActivityResult(3, 0, null);

        shadowOf(launch).clickMenuItem(R.id.menu_connect);
        long end = System.currentTimeMillis() + 20000;
        // The connection posts to the main looper from other threads, so the loop idles that
        // looper every 50 ms until the launch screen finishes or 20 seconds of real time pass.
        while (!launch.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(launch).getNextStartedActivity();
        if (next == null) throw new AssertionError("no home display; is the stand-in running on port " + port + "?");

        // visible() attaches the window, which the drawing below needs.
        ObjectListDisplay home = Robolectric.buildActivity(ObjectListDisplay.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Home display: " + ((TextView) home.findViewById(R.id.title_bar)).getText());
        ListAdapter cells = ((GridView) home.findViewById(R.id.myGrid)).getAdapter();
        for (int i = 0; i < cells.getCount(); i++) {
            PWXBase cell = (PWXBase) cells.getItem(i);
            System.out.println("  " + cell.getCurrentIconLabel(false) + (cell.getState() != 0 ? ": on" : ": off"));
        }

        // With no screen the decor view has no size, so it is measured exactly at 480 by 800 and
        // laid out there before being drawn into a bitmap of the same size.
        View window = home.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/home-display.png")) {
            // PNG is lossless, so the quality 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home-display.png");
        ((PWXApplication) home.getApplication()).disconnectFromPWXServer(true);
    }
}
