/*
 * Robolectric tests that the gateway's design and states become room and device objects and a room
 * grid, and that taps on the grid act on those objects. Every test starts the gateway before
 * connectToHome. The checks then read the static lookups findPWXDisplay and findPWXObject that the
 * connection fills. Activities started by taps are only recorded, so each test builds the next
 * screen itself from the recorded intent.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The design and states loaded, the rooms and their grids, and tapping a device. */
@RunWith(RobolectricTestRunner.class)
public class GridTest extends GatewayTestSupport {

    /**
     * Collects label(grid, i) for every adapter position in order. An empty adapter gives an empty
     * array, and assertArrayEquals also checks the order of the cells.
     */
    static String[] labels(GridView grid) {
        String[] labels = new String[grid.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) labels[i] = label(grid, i);
        return labels;
    }

    @Test
    public void designAndStatesMakeTheRoomsAndDevices() throws Exception {
        startGateway(null, null);
        ObjectListDisplay home = connectToHome();
        GridView rooms = grid(home);
        assertArrayEquals(new String[] {"Bedroom", "Kitchen", "Living Room"}, labels(rooms));
        // The colour is stored, then AR_PREFS is delivered by hand as a return from Settings would
        // be, so the grid reloads it. A freshly inflated first cell must then show the stored
        // colour.
        PWXApplication.prefs.edit().putInt("folder_on_color", 0xff00ff00).commit();
        home.onActivityResult(PWXApplication.AR_PREFS, 0, null);
        assertEquals(0xff00ff00, ((TextView) rooms.getAdapter().getView(0, null, rooms)
            .findViewById(R.id.foldername)).getCurrentTextColor());
        // Living Room holds the lamp reported at 60 below, so its state is nonzero. Kitchen's only
        // device is off until the last test switches it.
        assertTrue(PWXApplication.findPWXDisplay("Living Room").getState() != 0);
        assertEquals(0, PWXApplication.findPWXDisplay("Kitchen").getState());
        assertEquals("room_living_room", PWXApplication.findPWXDisplay("Living Room").getIconName());

        // Objects are looked up by id and channel, the same pair the long-tap intent in the last
        // test carries as objectid 11 and objectChan 1.
        PWXDevice lamp = (PWXDevice) PWXApplication.findPWXObject(10, 1);
        assertEquals("Lamp Dimmer", lamp.getName());
        assertEquals("Living Room", lamp.getFolderName());
        assertEquals("light_bulb", lamp.getIconName());
        assertEquals("onoffdim", lamp.getLayoutName());
        assertEquals(PWXBase.PWX_DEVICE, lamp.getKind());
        assertEquals(60, lamp.getState());
        assertTrue(lamp.OnDirectCommand && lamp.OffDirectCommand);
        assertEquals(-1, lamp.OnLink);

        // Channels 1 and 2 of object 12 report 80 and 0, so state is kept per channel and not per
        // object.
        PWXDevice second = (PWXDevice) PWXApplication.findPWXObject(12, 2);
        assertEquals("Module 2", second.getName());
        assertEquals("onoff", second.getLayoutName());
        assertEquals("appliance", second.getIconName());
        assertEquals(0, second.getState());
        assertEquals(80, PWXApplication.findPWXObject(12, 1).getState());

        // Channel 0 of object 13 is a controller whose six buttons each carry a name, a state, a
        // link id and command arrays, and it takes no direct on command.
        PWXDevice keypad = (PWXDevice) PWXApplication.findPWXObject(13, 0);
        assertEquals(PWXBase.PWX_CONTROLLER, keypad.getKind());
        assertEquals("keypad6", keypad.getLayoutName());
        assertEquals(6, keypad.getButtonCount());
        assertFalse(keypad.OnDirectCommand);
        assertEquals("Evening", keypad.getButtonName(0));
        assertEquals("Away", keypad.getButtonName(5));
        assertEquals(100, keypad.getButtonState(0));
        assertEquals(0, keypad.getButtonState(1));
        assertEquals(3, keypad.buttonInfo[2].linkId);
        assertEquals(PWXDevice.PIM_XMT_GotoOn, keypad.buttonInfo[2].cmds[0]);
        assertEquals(PWXDevice.PIM_XMT_Deactivate, keypad.buttonInfo[0].cmdsA[0]);
    }

    @Test
    public void homeDisplayChosenInSettingsOpens() throws Exception {
        startGateway(null, null);
        // The home display is enabled before connecting, so the first screen is Kitchen's device
        // grid instead of the room list.
        PWXApplication.prefs.edit().putBoolean("enable_home_display", true).putString("home_display", "Kitchen").commit();
        ObjectListDisplay home = connectToHome();
        assertEquals("Kitchen", home.getTitle().toString());
        assertArrayEquals(new String[] {"Counter Switch"}, labels(grid(home)));
    }

    @Test
    public void aRoomOpensItsDevices() throws Exception {
        startGateway(null, null);
        ObjectListDisplay home = connectToHome();
        GridView rooms = grid(home);
        // Position 2 is Living Room, by the order checked in the first test. Clicking the inflated
        // cell only records the start of a new ObjectListDisplay.
        rooms.getAdapter().getView(2, null, rooms).performClick();
        Intent next = started(home, ObjectListDisplay.class);
        assertEquals("Living Room", next.getStringExtra("com.talbebex.pulseworx.foldername"));

        ObjectListDisplay room = Robolectric.buildActivity(ObjectListDisplay.class, next).setup().get();
        assertEquals("Living Room", ((TextView) room.findViewById(R.id.title_bar)).getText().toString());
        assertArrayEquals(new String[] {"Keypad", "Lamp Dimmer"}, labels(grid(room)));
    }

    @Test
    public void shortTapSwitchesAndTheReportRefreshesLongTapOpensTheControlPage() throws Exception {
        startGateway(null, null);
        connectToHome();
        // Kitchen is opened directly through its foldername extra, once connectToHome has loaded
        // the design.
        Intent kitchen = new Intent(app, ObjectListDisplay.class).putExtra("com.talbebex.pulseworx.foldername", "Kitchen");
        ObjectListDisplay room = Robolectric.buildActivity(ObjectListDisplay.class, kitchen).setup().get();
        GridView grid = grid(room);
        View cell = grid.getAdapter().getView(0, null, grid);
        TextView name = cell.findViewById(R.id.foldername);
        assertEquals(PWXApplication.fg_color, name.getCurrentTextColor());

        cell.performClick();
        // The tap only sends a command, and the app's state for (11, 1) changes when the gateway's
        // report arrives, so the test polls for it. On the gateway's side the same switch reads
        // 100 under (11, 0).
        waitFor("the switch's report", () -> PWXApplication.findPWXObject(11, 1).getState() == 100);
        assertEquals(100, gateway.state(11, 0));
        // Passing the old cell back as the convert view rebinds the same TextView, so name now
        // shows the on colour.
        grid.getAdapter().getView(0, cell, grid);
        assertEquals(PWXApplication.folder_on_color, name.getCurrentTextColor());

        // A long tap opens the control page and names the cell's object by id and channel.
        cell.performLongClick();
        Intent page = started(room, ObjectDisplay.class);
        assertEquals(11, page.getIntExtra("com.talbebex.pulseworx.objectid", 0));
        assertEquals(1, page.getIntExtra("com.talbebex.pulseworx.objectChan", 0));
    }
}
