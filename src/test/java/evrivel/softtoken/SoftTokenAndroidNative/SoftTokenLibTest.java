/*
 * Checks the hex, URL and integer helpers of SoftTokenLib.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoftTokenLibTest {
    @Test
    public void hexBothWays() {
        // BufferToHex writes the separator after every byte, the last one too; HexToBuffer accepts
        // either case.
        assertEquals("0x0F, 0xA0, ", SoftTokenLib.BufferToHex(new byte[] {0x0f, (byte) 0xa0}, "0x", ", "));
        assertArrayEquals(new byte[] {0x0f, (byte) 0xa0}, SoftTokenLib.HexToBuffer("0fA0"));
    }

    @Test
    public void urlEncodeAndDecode() {
        // Non-ASCII characters encode as %u plus four hex digits, and decoding also turns '+' into
        // a space.
        assertEquals("a%20b%2F%u20ac-_.~", SoftTokenLib.UrlEncode("a b/\u20ac-_.~"));
        assertEquals("a b/\u20ac c", SoftTokenLib.UrlDecode("a+b%2F%u20AC%20c"));
    }

    @Test
    public void stringToInt() {
        assertEquals(1234, SoftTokenLib.StringToInt("1234"));
    }
}
