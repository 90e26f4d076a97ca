/*
 * Tests SoftTokenInfo: parsing otpauth TOTP URLs into fields and the error strings for bad ones,
 * the checks on digits, period and seed lengths, the two-part description, the choice of one-swipe
 * method from the flags, and seed bytes with an appended challenge. JUnit builds a fresh record
 * for each test.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoftTokenInfoTest {
    private final SoftTokenInfo info = new SoftTokenInfo();

    @Test
    public void parseAuthUrlEnrolsToken() {
        // The decoded user id and display parameter are joined by '|' into the description,
        // secenrol becomes enrolurl, and flagsV9 sets the flags.
        assertEquals("OK", info.ParseAuthURL("otpauth://totp/alice%40corp?secret=JBFHX9CSUMMI2IFV"
                + "&display=Phone+1&period=60&digits=8&secenrol=https%3A%2F%2Fenrol&flagsV9=12"));
        assertEquals("alice@corp|Phone 1", info.description);
        assertEquals("JBFHX9CSUMMI2IFV", info.seed32);
        assertEquals(60, info.period);
        assertEquals(8, info.digits);
        assertEquals("https://enrol", info.enrolurl);
        assertEquals(12, info.flags);
        assertTrue(info.CheckSeed() && info.CheckPeriod() && info.CheckDigits() && info.CheckEnrolURL());

        // Without a flags parameter the issuer decides: the first issuer here gives
        // Flag_OneswipeOfflineQrcode and another gives 0; a period of 45 falls back to 30.
        info.ParseAuthURL("otpauth://totp/bob?secret=JBFHX9CSUMMI2IFV&issuer=EvriVel&period=45");
        assertEquals(SoftTokenInfo.Flag_OneswipeOfflineQrcode, info.flags);
        assertEquals(30, info.period);
        info.ParseAuthURL("otpauth://totp/bob?secret=JBFHX9CSUMMI2IFV&issuer=Other");
        assertEquals(0, info.flags);
        // An explicit flags value is taken as given, here 5.
        info.ParseAuthURL("otpauth://totp/bob?flags=5&secret=JBFHX9CSUMMI2IFV");
        assertEquals(5, info.flags);
    }

    @Test
    public void parseAuthUrlRejectsBadUrls() {
        // Only totp URLs pass the prefix check; a broken percent escape in the user id or seed
        // blanks that value, giving the same error as an empty one.
        assertEquals("Invalid: prefix", info.ParseAuthURL("otpauth://hotp/bob?secret=AAAA"));
        assertEquals("Invalid: '?' not found", info.ParseAuthURL("otpauth://totp/bob"));
        assertEquals("Invalid: UserID blank", info.ParseAuthURL("otpauth://totp/?secret=AAAA"));
        assertEquals("Invalid: seed blank", info.ParseAuthURL("otpauth://totp/bob?secret="));
        assertEquals("Invalid: UserID blank", info.ParseAuthURL("otpauth://totp/bob%?secret=AAAA"));
        assertEquals("Invalid: seed blank", info.ParseAuthURL("otpauth://totp/bob?secret=AB%u12"));
        assertEquals("Invalid: Required parameter missing", info.ParseAuthURL("otpauth://totp/bob?period=30"));
    }

    @Test
    public void recordChecks() {
        info.SetDefaultValues();
        info.digits = 8;
        assertTrue(info.CheckDigits());
        info.digits = 7;
        assertFalse(info.CheckDigits());
        info.period = 45;
        assertFalse(info.CheckPeriod());
        info.seed32 = "ABCDEFGHIJKLM";
        assertTrue(info.CheckSeed());
        info.seed32 = "ABCDEFGHIJKLMN";
        assertFalse(info.CheckSeed());
        info.seed32obfuscated = "ABCDEFGHIJKLMNOPQRSTU";
        assertTrue(info.CheckObfuscatedSeed());
        info.seed32obfuscated = "ABCDEFGHIJKLMNOPQRSTUV";
        assertFalse(info.CheckObfuscatedSeed());
        assertFalse(info.CheckEnrolURL());
    }

    @Test
    public void descriptionKeepsOriginalPart() {
        info.SetDefaultValues();
        // The first UpdateDescription drops the '|' and keeps the text as the original part; later
        // calls replace only the part after it.
        info.UpdateDescription("orig|inal");
        assertEquals("original", info.description);
        info.UpdateDescription("new|name");
        assertEquals("original|newname", info.description);
        assertEquals("newname", info.GetCurrentDescription());
        assertEquals("original", info.GetOriginalDescription());
    }

    @Test
    public void oneswipePreferencePicksFirstAllowedMethod() {
        info.SetDefaultValues();
        // With both offline methods allowed, NFC is chosen; the choice stays NFC after the flags
        // change because it is already set, and only after oneswipe_preference is reset to 0 does
        // it follow the flags to online, or to 0 with no flags.
        info.flags = SoftTokenInfo.Flag_OneswipeOfflineQrcode | SoftTokenInfo.Flag_OneswipeOfflineNfc;
        assertEquals(SoftTokenInfo.Flag_OneswipeOfflineNfc, info.GetOneswipePreference());
        info.flags = SoftTokenInfo.Flag_OneswipeOnline | SoftTokenInfo.Flag_Pin;
        assertEquals(SoftTokenInfo.Flag_OneswipeOfflineNfc, info.GetOneswipePreference());
        info.oneswipe_preference = 0;
        assertEquals(SoftTokenInfo.Flag_OneswipeOnline, info.GetOneswipePreference());
        assertTrue(info.IsPinRequired());
        assertFalse(info.IsSendResponseCodeSupported());
        info.flags = 0;
        info.oneswipe_preference = 0;
        assertEquals(0, info.GetOneswipePreference());
    }

    @Test
    public void seedChallengeHashAndCopy() {
        info.SetDefaultValues();
        // GetSeed gives the decoded seed32, so "MFRGG" gives 'a', 'b', 'c' and two zero bytes;
        // AddChallenge appends bytes until RemoveChallenge takes them off.
        info.SetSeed32("MFRGG");
        assertArrayEquals(new byte[] {'a', 'b', 'c', 0, 0}, info.GetSeed());
        info.AddChallenge(new byte[] {9});
        assertArrayEquals(new byte[] {'a', 'b', 'c', 0, 0, 9}, info.GetSeed());

        info.seed32obfuscated = "ABCDEFGHIJKLMNOPQRSTUVWX";
        // A 24-character value splits into a 16-character seed and an 8-character hash; a shorter
        // one is returned whole as the seed.
        assertEquals("QRSTUVWX", info.GetObfuscatedHash());
        assertEquals("ABCDEFGHIJKLMNOP", info.GetObfuscatedSeed32());
        info.seed32obfuscated = "ABCD1234";
        assertEquals("ABCD1234", info.GetObfuscatedSeed32());

        SoftTokenInfo copy = new SoftTokenInfo();
        // CopyFrom carries over seed32 and the current seed bytes, challenge included.
        copy.CopyFrom(info);
        assertArrayEquals(info.GetSeed(), copy.GetSeed());
        assertEquals("MFRGG", copy.seed32);
        info.RemoveChallenge();
        assertArrayEquals(new byte[] {'a', 'b', 'c', 0, 0}, info.GetSeed());
    }
}
