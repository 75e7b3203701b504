/*
 * Calls the native GatewayLibrary the client holds: imports of the sample design and of short text
 * inputs, and the hash that answers the password challenge. Each import replaces what the library
 * held, so results are read straight after each import.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native library that the app loads: the design import and the challenge hash. */
@RunWith(RobolectricTestRunner.class)
public class GatewayLibraryTest {

    GatewayLibrary library() {
        // The call runs for its effect: the application exists before the static
        // PWXApplication.client is read.
        RuntimeEnvironment.getApplication();
        return PWXApplication.client.getPwxLib();
    }

    static int importText(GatewayLibrary lib, String text) {
        // ISO-8859-1 gives one byte per character, so the length passed equals the text's length.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        return lib.ImportUPE(bytes, bytes.length);
    }

    @Test
    public void sampleDesignGivesNetworkAndLinks() throws Exception {
        GatewayLibrary lib = library();
        byte[] design = Files.readAllBytes(Paths.get("stubs/gateway/data/export.upe"));
        assertEquals(0, lib.ImportUPE(design, design.length));
        assertEquals(12, lib.networkId());
        assertEquals(1234, lib.password());
        assertEquals(0, lib.hasRepeater());

        String[] names = lib.linkNames();
        boolean[] used = lib.linkNamesInUse();
        // The two arrays differ in length. Only links 1 to 6 of the sample are in use, and an
        // unused slot such as 7 has an empty name.
        assertEquals(255, names.length);
        assertEquals(256, used.length);
        assertEquals("Evening", names[1]);
        assertEquals("Kitchen Lights", names[3]);
        assertEquals("", names[7]);
        for (int i = 0; i < 256; i++) {
            assertEquals("link " + i, i >= 1 && i <= 6, used[i]);
        }
    }

    @Test
    public void inputThatIsNoDesignIsRefusedAndAnImportReplacesTheLast() {
        GatewayLibrary lib = library();
        assertNotEquals(0, importText(lib, "hello\n"));
        assertNotEquals(0, importText(lib, "2,1,Evening\n1\n"));
        assertNotEquals(0, importText(lib, "0,1,1,0,12,1234\n3,10,12,5,1\n1\n"));

        // CR LF line ends are accepted, as is a trailing line after the rest.
        assertEquals(0, importText(lib, "0,1,0,1,7,99,1\r\n2,9,Porch\r\n1\r\n9,ignored\n"));
        assertEquals(7, lib.networkId());
        assertEquals(1, lib.hasRepeater());
        assertEquals("Porch", lib.linkNames()[9]);
        // A second import without names clears the name link 9 got from the one before.
        assertEquals(0, importText(lib, "0,1,0,0,8,5\n1\n"));
        assertEquals("", lib.linkNames()[9]);
        assertFalse(lib.linkNamesInUse()[9]);
    }

    @Test
    public void challengeHashIsMd5OfKeyThenPassword() throws Exception {
        byte[] key = new byte[64];
        // Key bytes follow i*7+3 cut to a byte, so i = 40 gives 283, stored as 27.
        for (int i = 0; i < key.length; i++) key[i] = (byte) (i * 7 + 3);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(key);
        md5.update("s3cret".getBytes(StandardCharsets.UTF_8));
        byte[] hash = library().MD5PIMIP2Challange(key, "s3cret");
        assertEquals(16, hash.length);
        assertArrayEquals(md5.digest(), hash);
        assertTrue(hash[0] != 0 || hash[1] != 0);
    }
}
