/*
 * Feeds hand-built byte frames to a client that never connects and checks how waitForPacket splits
 * and labels them. It also checks that file transfers on that client fail through their completion
 * handlers. Frames are encoded with PWXCommand.packageCommand, so the bytes follow the app's own
 * encoding.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gateway's binary frames as the client reads them, and file commands that cannot be sent. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    static byte[] frame(int id, byte... payload) {
        PWXCommand cmd = new PWXCommand();
        cmd.packageCommand(id, payload);
        return cmd.getData();
    }

    /** A client that has not connected, reading the given bytes as the gateway's. */
    static PWXClient reading(byte[]... frames) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The frames are joined into one stream, so each read must find where the previous frame
        // ended.
        for (byte[] f : frames) all.writeBytes(f);
        PWXClient client = new PWXClient((PWXApplication) RuntimeEnvironment.getApplication());
        client.is = new ByteArrayInputStream(all.toByteArray());
        return client;
    }

    @Test
    public void idsAreReadUnsignedAndOnlyANakIsOne() throws Exception {
        PWXClient client = reading(frame(0xFF), frame(0xE2, new byte[10]));
        assertTrue(client.waitForPacket(false).isNAK());
        // An id of 0x80 or above comes back as a positive int: 0xE2 as 226, not -30.
        assertEquals(0xE2, client.waitForPacket(false).getCmdId());

        PWXCommandResult saved = new PWXCommandResult();
        saved.initWithDeviceStateChange(new byte[9], (byte) 10);
        assertFalse(saved.isNAK());
    }

    @Test
    public void aFrameWithABadChecksumDoesNotHoldUpTheNext() throws Exception {
        byte[] bad = frame(0x2B, (byte) 0, (byte) 1);
        // Changing the last byte breaks the check; the client must still report this frame and
        // then read the next one.
        bad[bad.length - 1]++;
        PWXClient client = reading(bad, frame(0x2B, (byte) 0, (byte) 2));
        assertTrue(client.waitForPacket(false).hasChecksumError());
        assertEquals(2, client.waitForPacket(false).byteAt(4));
    }

    @Test
    public void unparsedBytesPastHalfTheBufferAreStillRead() throws Exception {
        // a header whose length never arrives, then more bytes than half the buffer
        PWXClient client = reading(new byte[] { 0x63, (byte) 0xFF, (byte) 0xFF }, new byte[6000]);
        // When the stream ends before a whole frame, null comes back instead of a block or an
        // exception.
        assertNull(client.waitForPacket(false));
    }

    @Test
    public void aFileCommandThatCannotBeSentReportsAnError() {
        PWXClient unconnected = reading();
        PWXError[] told = new PWXError[2];
        new PWXFileReader(unconnected, "export.upe").executeCommandWithCompletionHandler(error -> told[0] = error);
        PWXFileWriter writer = new PWXFileWriter(unconnected, "schedule.dat");
        writer.fileData = new byte[1];
        writer.executeCommandWithCompletionHandler(error -> told[1] = error);
        // The asserts follow the calls with no waiting, so both handlers have run before
        // executeCommandWithCompletionHandler returns.
        assertNotNull(told[0]);
        assertNotNull(told[1]);
    }
}
