/*
 * Opens control pages directly on a connected app and works their tagged buttons and dim bar. Each
 * test checks the state the app holds, the state the loopback gateway holds and the text colour
 * that marks the active button.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The control page of a dimmer and of a keypad. */
@RunWith(RobolectricTestRunner.class)
public class ControlPageTest extends GatewayTestSupport {

    @Test
    public void onOffAndTheDimBarSwitchTheDimmer() throws Exception {
        startGateway(null, null);
        connectToHome();
        ObjectDisplay page = controlPage(10, 1);
        View root = page.findViewById(android.R.id.content);
        PWXBase lamp = PWXApplication.findPWXObject(10, 1);

        root.findViewWithTag("Off").performClick();
        waitFor("off", () -> lamp.getState() == 0);
        assertEquals(0, gateway.state(10, 0));
        // Black text marks the button for the current state; in the keypad test, black marks a lit
        // button and white an unlit one.
        assertEquals(Color.BLACK, ((Button) root.findViewWithTag("Off")).getCurrentTextColor());

        root.findViewWithTag("On").performClick();
        waitFor("on", () -> lamp.getState() == 100);
        assertEquals(Color.BLACK, ((Button) root.findViewWithTag("On")).getCurrentTextColor());

        SeekBar dim = (SeekBar) root.findViewWithTag("Dim");
        dim.setProgress(40);
        // setProgress alone does not call onStopTrackingTouch, and the gateway's level changes
        // only after it, so the test calls it as the end of a drag would.
        shadowOf(dim).getOnSeekBarChangeListener().onStopTrackingTouch(dim);
        waitFor("the dimmer at 40", () -> gateway.state(10, 0) == 40);
        waitFor("its report", () -> dim.getProgress() == 40 && lamp.getState() == 40);

        // a command that changes nothing gets no report: the response timer runs out
        dim.setProgress(40);
        shadowOf(dim).getOnSeekBarChangeListener().onStopTrackingTouch(dim);
        // The looper is advanced 6 seconds, more than the 5000 written to timeout_preferences, so
        // a delayed timeout on the main looper can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Timeout waiting for Lamp Dimmer", ShadowToast.getTextOfLatestToast());

        shadowOf(page).clickMenuItem(R.id.menu_object_help);
        started(page, HelpDevice.class);
    }

    @Test
    public void aKeypadButtonLightsAndSwitchesItsLink() throws Exception {
        startGateway(null, null);
        connectToHome();
        ObjectDisplay page = controlPage(13, 0);
        View root = page.findViewById(android.R.id.content);
        Button kitchenLights = (Button) root.findViewWithTag("Bulb3");
        assertEquals("Kitchen Lights", kitchenLights.getText().toString());
        assertEquals(View.VISIBLE, root.findViewWithTag("Bulb6").getVisibility());
        assertEquals(Color.BLACK, ((Button) root.findViewWithTag("Bulb1")).getCurrentTextColor());
        assertEquals(Color.WHITE, kitchenLights.getCurrentTextColor());

        kitchenLights.performClick();
        // Pressing Bulb3 changes device 11 channel 1, while the gateway records the keypad's entry
        // at channel 3 as 100.
        waitFor("the counter switch on", () -> PWXApplication.findPWXObject(11, 1).getState() == 100);
        waitFor("the button lit", () -> kitchenLights.getCurrentTextColor() == Color.BLACK);
        assertEquals(100, gateway.state(13, 3));

        // lit now, the button sends its other command: Evening deactivates its presets
        root.findViewWithTag("Bulb1").performClick();
        waitFor("Evening off", () -> PWXApplication.findPWXObject(10, 1).getState() == 0);
        assertEquals(0, gateway.state(12, 0));
        // Both the devices the link switched and the keypad's first button state end at 0.
        assertTrue(((PWXDevice) PWXApplication.findPWXObject(13, 0)).getButtonState(0) == 0);
    }
}
