/*
 * Gives the tests an app built by Robolectric and a gateway served on loopback from a temporary
 * copy of stubs/gateway/data. A test first calls startGateway, which writes the connect
 * preferences. It then goes through the launch screen with chooseConnect or connectToHome and
 * waits on the main looper with waitFor. stopGateway runs after every test.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import gateway.GatewayStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as Android starts it, and the gateway stand-in on loopback with a copy of the sample data. */
public abstract class GatewayTestSupport {

    PWXApplication app;
    GatewayStandIn gateway;
    Path data;

    void startGateway(String user, String password) throws IOException {
        // The gateway is given a copy, so any change to its files stays in the temporary
        // directory.
        data = Files.createTempDirectory("gateway");
        try (var files = Files.list(Paths.get("stubs/gateway/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(f.getFileName()));
        }
        gateway = new GatewayStandIn(0, data, user, password);
        app = (PWXApplication) RuntimeEnvironment.getApplication();
        // a new process would start with these
        PWXApplication.appState = new PWXApplication.AppState();
        PWXApplication.scheduleIsModified = false;
        PWXApplication.schedules = null;
        // Tests read the port back through gateway.port() rather than fixing one.
        settings("2", "127.0.0.1", gateway.port(), user, password);
    }

    /** As a user would set them in Settings. */
    void settings(String mode, String address, int port, String user, String password) {
        // commit() writes at once, and getPreferences() loads the values into the static fields
        // the app reads. A null user or password is stored as an empty string, and vibrator "0"
        // keeps the menus off the Vibrator service.
        PWXApplication.prefs.edit().putString("connect_mode_preference", mode)
            .putString("ip_address_preference", address).putString("ip_port_preference", "" + port)
            .putString("username_preference", user == null ? "" : user)
            .putString("password_preference", password == null ? "" : password)
            .putString("timeout_preferences", "5000").putString("ui_vibrator", "0").commit();
        PWXApplication.getPreferences();
    }

    /** Mode 0, with the Wi-Fi DHCP info on loopback so that discovery stays on this machine. */
    void discoverOnLoopback() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;   // 127.0.0.1, low byte first
        dhcp.netmask = 0x000000ff;     // 255.0.0.0: broadcast 127.255.255.255
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        settings("0", "", 1, null, null);
    }

    @After
    public void stopGateway() throws IOException {
        // The app's connection is closed before the gateway; both fields are null when a test
        // never called startGateway.
        if (app != null) app.disconnectFromPWXServer(true);
        if (gateway != null) gateway.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, then lets what the connection posted just before run too. */
    static void waitFor(String what, BooleanSupplier done) {
        // The limit is 15 seconds of real time because the connection runs on other threads.
        // Idling first lets a condition met by already-posted work pass without sleeping. The loop
        // polls every 20 ms, so a condition true on the third check returns after about 60 ms plus
        // the final 50.
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            pause(20);
        }
        pause(50);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        idle();
    }

    /** Connect from the launch screen's menu; the launch screen's controller. */
    ActivityController<PWXApp> chooseConnect() {
        ActivityController<PWXApp> launch = Robolectric.buildActivity(PWXApp.class).setup();
        shadowOf(launch.get()).clickMenuItem(R.id.menu_connect);
        return launch;
    }

    /** The next activity that activity started, of the given class. */
    static Intent started(Activity activity, Class<?> type) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes what it returns, so each start is checked once; starts
        // made through the application context are looked at when the activity has none.
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started, wanted " + type.getSimpleName(), next);
        if (!next.getComponent().getClassName().equals(type.getName()))
            fail("started " + next.getComponent().getClassName() + ", wanted " + type.getName());
        return next;
    }

    /** Connects and opens the home display that the launch screen starts. */
    ObjectListDisplay connectToHome() {
        ActivityController<PWXApp> launch = chooseConnect();
        waitFor("the home display", () -> launch.get().isFinishing());
        // The intent the launch screen started is used as it is, so the display gets the extras
        // the app put on it.
        return Robolectric.buildActivity(ObjectListDisplay.class, started(launch.get(), ObjectListDisplay.class)).setup().get();
    }

    /** The control page of a device's channel, as a long tap on its cell opens it. */
    ObjectDisplay controlPage(int id, int channel) {
        Intent page = new Intent(app, ObjectDisplay.class)
            .putExtra("com.talbebex.pulseworx.objectid", id).putExtra("com.talbebex.pulseworx.objectChan", channel);
        return Robolectric.buildActivity(ObjectDisplay.class, page).setup().get();
    }

    static GridView grid(Activity display) {
        GridView grid = (GridView) display.findViewById(R.id.myGrid);
        // measure(0, 0) gives an unspecified size, and the 1000 by 2000 layout gives the grid room
        // for its cells.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        return grid;
    }

    static String label(GridView grid, int position) {
        // A fresh cell is made for the position with no view to reuse, and its foldername text is
        // read.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.foldername)).getText().toString();
    }
}
