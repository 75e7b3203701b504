/*
 * Tests how the app keeps or drops its gateway connection: a link the gateway closes, Android
 * network changes, a changed home display, and a reconnect during discovery. Network changes are
 * simulated by setting the shadow ConnectivityManager and then sending the CONNECTIVITY_ACTION
 * broadcast. A reconnect is proven by comparing the client's PWXSocket against the one held before
 * the change. Results and started activities are only recorded, so tests read them from the
 * shadows.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import gateway.GatewayStandIn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** A lost connection, a network change, and a changed home display. */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest extends GatewayTestSupport {

    /**
     * Builds a NetworkInfo of the given type whose detailed state and state agree: both connected
     * or both disconnected, with subtype 0 and marked available.
     */
    static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
            connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void aLostConnectionIsToldAndTheScreensGoBack() throws Exception {
        startGateway(null, null);
        ObjectListDisplay home = connectToHome();
        // The control page is opened too, so two screens are on the stack when the link drops.
        ObjectDisplay control = controlPage(11, 1);

        // After the gateway closes its clients, the app shows a message and marks itself
        // disconnected. The control page finishes with mainDisconnect set to "true", and the home
        // grid finishes and starts the launch screen.
        gateway.dropClients();
        waitFor("the loss", () -> ShadowToast.showedToast("Connection to Gateway was lost.\nPlease reconnect."));
        assertFalse(PWXApplication.client.getConnected());
        assertTrue(control.isFinishing());
        assertEquals("true", shadowOf(control).getResultIntent().getStringExtra("com.talbebex.pulseworx.mainDisconnect"));
        assertTrue(home.isFinishing());
        started(home, PWXApp.class);
    }

    @Test
    public void aNetworkChangeReconnectsAndNoNetworkDisconnects() throws Exception {
        startGateway(null, null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is connected and active before connecting, so the later switch is seen as a change
        // of network and not as the first one.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        connectToHome();
        Socket before = PWXApplication.client.PWXSocket;

        // Wi-Fi goes, mobile data takes over
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A new PWXSocket with the design loaded again proves a full reconnect, and the old socket
        // must be closed.
        waitFor("the new connection", () -> PWXApplication.client.getConnected() && PWXApplication.appState.designLoaded
            && PWXApplication.client.PWXSocket != before);
        assertTrue(PWXApplication.appState.areConnected);
        assertTrue(before.isClosed());

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        // With no active network at all, the broadcast leads to a disconnect. idle lets the queued
        // work run before the check.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(PWXApplication.client.getConnected());
    }

    @Test
    public void aChangedHomeDisplayReconnectsAndAnUnknownOneFallsBack() throws Exception {
        startGateway(null, null);
        // a home display that is set but not enabled is not used
        PWXApplication.prefs.edit().putBoolean("enable_home_display", false).putString("home_display", "Kitchen").commit();
        // With the setting disabled the stored name is ignored, and the grid opens on Rooms.
        assertEquals("Rooms", connectToHome().getTitle().toString());
        Socket before = PWXApplication.client.PWXSocket;

        PWXApp launch = Robolectric.buildActivity(PWXApp.class).setup().get();
        PWXApplication.prefs.edit().putBoolean("enable_home_display", true).putString("home_display", "Kitchen").commit();
        // The preference change only takes effect when AR_PREFS is delivered. The launch screen
        // then reconnects on a new socket, finishes and opens Kitchen.
        launch.onActivityResult(PWXApplication.AR_PREFS, 0, null);
        waitFor("the Kitchen", launch::isFinishing);
        Intent kitchen = started(launch, ObjectListDisplay.class);
        assertEquals("Kitchen", kitchen.getStringExtra("com.talbebex.pulseworx.foldername"));
        assertNotSame(before, PWXApplication.client.PWXSocket);

        PWXApp again = Robolectric.buildActivity(PWXApp.class).setup().get();
        PWXApplication.prefs.edit().putString("home_display", "Attic").commit();
        // An unknown home display name falls back to Rooms with a message, and the connection
        // stays up.
        again.onActivityResult(PWXApplication.AR_PREFS, 0, null);
        waitFor("the fallback", again::isFinishing);
        assertEquals("Rooms", started(again, ObjectListDisplay.class).getStringExtra("com.talbebex.pulseworx.foldername"));
        assertTrue(ShadowToast.showedToast("Could not find home display Attic. Using default"));
        assertTrue(PWXApplication.client.getConnected());
    }

    @Test
    public void aReconnectWhileDiscoveringLeavesOneTaskThatServes() throws Exception {
        AtomicInteger queries = new AtomicInteger();
        CountDownLatch answer = new CountDownLatch(1);
        // bound first, so the stand-in's own discovery cannot answer: this one waits to be let go
        try (DatagramSocket discovery = new DatagramSocket(GatewayStandIn.DISCOVERY_PORT)) {
            startGateway(null, null);
            // Each query is counted, but the first reply waits for the latch. The reply is 25
            // bytes: the text in bytes 0 to 9, then the loopback address and the port at 17 to 22,
            // high byte first. For example, port 8080 is sent as 31 and 144. The loop ends when
            // the socket closes at the end of the try block and receive throws.
            new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket query = new DatagramPacket(new byte[64], 64);
                        discovery.receive(query);
                        queries.incrementAndGet();
                        answer.await();
                        byte[] reply = new byte[25];
                        System.arraycopy("PCS PIM-IP".getBytes("US-ASCII"), 0, reply, 0, 10);
                        System.arraycopy(new byte[] { 127, 0, 0, 1, (byte) (gateway.port() >> 8), (byte) gateway.port() }, 0, reply, 17, 6);
                        discovery.send(new DatagramPacket(reply, 25, query.getSocketAddress()));
                    }
                } catch (Exception ex) {
                    // closed
                }
            }).start();
            // Discovery is pointed at loopback so that queries reach the socket bound above.
            discoverOnLoopback();

            chooseConnect();
            waitFor("the first query", () -> queries.get() == 1);
            // The reconnect starts while the first discovery is still waiting. Releasing the latch
            // afterwards lets the second query connect and load the design.
            app.reconnectToPWXServer();
            answer.countDown();
            waitFor("the new task's connection", () -> queries.get() == 2 && PWXApplication.appState.designLoaded);

            // Clearing the schedules and asking again proves requests are served by the connection
            // that survived.
            PWXApplication.schedules = null;
            app.getSchedule();
            waitFor("the schedules through the new task", () -> PWXApplication.schedules != null);
        }
    }
}
