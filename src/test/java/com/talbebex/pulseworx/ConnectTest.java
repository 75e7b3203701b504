/*
 * Checks connecting through the launch screen against the loopback gateway and against
 * single-answer servers. Each test writes preferences with the GatewayTestSupport helpers and
 * chooses Connect. It then waits on the main looper for the home display or a toast and checks
 * PWXApplication's static connection state.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Connect in each mode, the password challenge, and Disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends GatewayTestSupport {

    @Test
    public void passwordChallengeReachesTheHomeDisplay() throws Exception {
        startGateway("admin", "s3cret");
        ObjectListDisplay home = connectToHome();
        assertTrue(PWXApplication.client.getConnected());
        assertEquals("Rooms", home.getTitle().toString());
        assertEquals("2.1", PWXApplication.svrversion);
    }

    @Test
    public void wrongPasswordIsToldAndTheLaunchScreenStays() throws Exception {
        startGateway("admin", "s3cret");
        settings("2", "127.0.0.1", gateway.port(), "admin", "wrong");
        ActivityController<PWXApp> launch = chooseConnect();
        String told = "Username/Password were incorrect. Please check settings.";
        waitFor("the failure", () -> ShadowToast.showedToast(told));
        // A refused login must leave the launch screen open, since its finishing is what
        // connectToHome waits for as success.
        assertFalse(launch.get().isFinishing());
        assertFalse(PWXApplication.client.getConnected());
    }

    @Test
    public void discoveryFindsTheGatewayOnLoopback() throws Exception {
        startGateway(null, null);
        discoverOnLoopback();

        connectToHome();
        // After connecting in mode 0, mIPAddress and mIPPort hold the loopback address and the
        // gateway's port.
        assertEquals("127.0.0.1", PWXApplication.mIPAddress);
        assertEquals("" + gateway.port(), PWXApplication.mIPPort);
    }

    @Test
    public void primaryRefusesSoTheSecondaryIsUsed() throws Exception {
        startGateway("admin", "s3cret");
        int closed;
        // Binding port 0 gets a free port, and closing it at once leaves a port that refuses
        // connections, so the primary settings fail before the secondary ones are tried.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        settings("1", "127.0.0.1", closed, "nobody", "nothing");
        PWXApplication.prefs.edit().putString("ip_address_preference_secondary", "127.0.0.1")
            .putString("ip_port_preference_secondary", "" + gateway.port())
            .putString("username_preference_secondary", "admin")
            .putString("password_preference_secondary", "s3cret").commit();
        // The secondary keys are written straight to the preferences, so getPreferences() runs
        // again to load them.
        PWXApplication.getPreferences();

        connectToHome();
        assertTrue(PWXApplication.client.getConnected());
    }

    /** A gateway that answers the greeting with one phrase. */
    static ServerSocket answering(String phrase) throws Exception {
        // The server is bound to loopback on a free port, and its thread serves one connection
        // only.
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (java.net.Socket s = server.accept()) {
                // The thread reads up to 64 bytes of what the app sends first and answers with the
                // phrase. It then blocks on read, so the socket stays open until the app closes
                // it.
                s.getInputStream().read(new byte[64]);
                s.getOutputStream().write(phrase.getBytes("US-ASCII"));
                s.getInputStream().read();
            } catch (Exception ex) {
                // closed by the app
            }
        }).start();
        return server;
    }

    @Test
    public void everyRefusalOfTheGatewayIsTold() throws Exception {
        startGateway(null, null);
        String[][] told = {
            {"MAX CONNECTIONS REACHED\r", "Too many connections to the Gateway."},
            {"PIM NOT INITIALIZED\r", "The Gateway is not ready.\nPlease wait a few seconds and reconnect."},
            {"FIRMWARE CORRUPT\r", "Gateway firmware failure.\nContact technical support."},
            {"SOMETHING ELSE\r", "Connection error.\nConnect technical support."},
            {"HELLO/1/2/3/", "Invalid Connection Response"},
            {"PCS PIM-IP2/2.1/1/AUTH MAYBE/", "Invalid Connection Response: AUTH MAYBE"}};
        // Each phrase gets a fresh server and launch screen, and the toast must match exactly; no
        // answer lets the launch screen finish.
        for (String[] answer : told) {
            try (ServerSocket gatewayAnswering = answering(answer[0])) {
                settings("2", "127.0.0.1", gatewayAnswering.getLocalPort(), null, null);
                ActivityController<PWXApp> launch = chooseConnect();
                waitFor(answer[1], () -> ShadowToast.showedToast(answer[1]));
                assertFalse(launch.get().isFinishing());
            }
        }
        settings("2", "[1::2::3]", 1, null, null);   // refused without a name lookup
        chooseConnect();
        waitFor("the bad address", () -> ShadowToast.showedToast("Unknown Gateway IP Address"));
        assertFalse(PWXApplication.client.getConnected());
    }

    @Test
    public void aGreetingAnswerEndingInALineEndIsAccepted() {
        PWXClient client = new PWXClient((PWXApplication) RuntimeEnvironment.getApplication());
        // The reader is set directly, so getConnectResponse parses the line with no socket, and
        // the trailing CR LF must still give OK.
        client.reader = new BufferedReader(new StringReader("PCS PIM-IP2/2.1/1/AUTH NOT NEEDED\r\n"));
        assertEquals(PWXClient.ConnectStatus.OK, client.getConnectResponse());
    }

    @Test
    public void noAddressOpensSettings() throws Exception {
        startGateway(null, null);
        settings("2", "", gateway.port(), null, null);
        ActivityController<PWXApp> launch = chooseConnect();
        idle();
        // An empty address in mode 2 stops before any connection: the user is told, and Settings
        // is started instead.
        assertEquals("Please specify Gateway info in Settings.", ShadowToast.getTextOfLatestToast());
        started(launch.get(), SettingsPreferences.class);
        assertFalse(PWXApplication.client.getConnected());
    }

    @Test
    public void disconnectFromTheControlPageAndTheGridMenus() throws Exception {
        startGateway(null, null);
        ObjectListDisplay home = connectToHome();
        ObjectDisplay control = controlPage(10, 1);
        shadowOf(control).clickMenuItem(R.id.menu_connect);
        assertTrue(control.isFinishing());
        // The control page is not the base, so its Connect item only returns RESULT_OK with the
        // mainDisconnect extra and leaves the connection up.
        assertEquals(Activity.RESULT_OK, shadowOf(control).getResultCode());
        Intent result = shadowOf(control).getResultIntent();
        assertEquals("true", result.getStringExtra("com.talbebex.pulseworx.mainDisconnect"));
        assertTrue(PWXApplication.client.getConnected());

        // the home display is the base: it closes the connection and opens the launch screen
        home.onActivityResult(PWXApplication.AR_SHOW_DEVICE, Activity.RESULT_OK, result);
        assertFalse(PWXApplication.client.getConnected());
        assertFalse(PWXApplication.appState.areConnected);
        assertTrue(home.isFinishing());
        started(home, PWXApp.class);

        ObjectListDisplay again = connectToHome();
        // Connect on the home display itself takes the base path directly.
        shadowOf(again).clickMenuItem(R.id.menu_connect);
        assertFalse(PWXApplication.client.getConnected());
        started(again, PWXApp.class);
    }
}
