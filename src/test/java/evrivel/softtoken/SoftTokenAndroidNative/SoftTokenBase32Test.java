/*
 * Checks the project's Base32 codec: encoding pads with 'A' rather than '=', decoding accepts
 * lower case and reads 0 and 1 as O and I, and an invalid string decodes to an empty array.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoftTokenBase32Test {
    @Test
    public void encodePadsWithA() {
        assertEquals("MZXW6YTBOIAAAAAA", SoftTokenBase32.Base32Encode("foobar".getBytes()));
        assertEquals("AAABAAAC", SoftTokenBase32.Base32EncodeTwoIntegers(1, 2));
    }

    @Test
    public void decodeReadsDigitsAsLetters() {
        assertArrayEquals("fooba".getBytes(), SoftTokenBase32.Base32Decode("mzxw6ytb"));
        assertArrayEquals(new byte[] {'f', 'o', 'o', 'b', 'a', 'r', 0, 0, 0, 0},
                SoftTokenBase32.Base32Decode("MZXW6YTBOI"));
        assertArrayEquals(SoftTokenBase32.Base32Decode("MZXWOYTI"), SoftTokenBase32.Base32Decode("MZXW0YT1"));
    }

    @Test
    public void badCharacterGivesEmptyAndDoesNotSpoilEncoding() {
        assertEquals(0, SoftTokenBase32.Base32Decode("!!!!!!!!").length);
        // Encoding after a failed decode still gives the usual result, so the failure leaves no
        // state behind.
        assertEquals("MZXW6YTB", SoftTokenBase32.Base32Encode("fooba".getBytes()));
    }
}
