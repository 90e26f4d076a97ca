/*
 * Exercises the Android platform services under Robolectric: UTF-8, SHA-256 and AES helpers,
 * preferences, files under the app's private directories, seed expansion, and the lock-protected
 * store, which opens only after an unlock completes. Every test shares the one instance that
 * GetInstance returns, so setUp clears its unlocked state before each test. The last test ties the
 * store to token reading, where a seed kept behind the lock is fetched under protected keys.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoftTokenAppInterfaceAndroidTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SoftTokenAppInterfaceAndroid ai;

    @Before
    public void setUp() {
        // the host's part: the device's keystore, and the instance that GetInstance keeps pointed
        // at this test's application
        Security.addProvider(new AndroidKeyStoreStub());
        new SoftTokenAppInterfaceAndroid(app, new SoftTokenCommon());
        ai = (SoftTokenAppInterfaceAndroid) SoftTokenAppInterfaceAndroid.GetInstance();
        ai.context = app;
        // Clearing the cache relocks the store, since the security tests expect to start locked
        // and the shared instance could still hold an unlock from an earlier test.
        ai.SecurityClearCache();
    }

    @Test
    public void cryptoForTheCore() throws Exception {
        // é encodes to the two UTF-8 bytes C3 A9, so a one-byte charset would fail here.
        assertArrayEquals(new byte[] {(byte) 0xC3, (byte) 0xA9}, ai.UTF8Encode("\u00e9"));
        // The expected text is the standard SHA-256 digest of "abc", printed by BufferToHex with
        // no prefix or separator.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                SoftTokenLib.BufferToHex(ai.SHA256("abc".getBytes()), "", ""));
        // A SHA-256 digest is 32 bytes, the key length AES-256 needs.
        byte[] key = ai.SHA256("key".getBytes());
        byte[] encrypted = ai.AES256Enc("12345", key);
        assertEquals(32, encrypted.length);
        assertEquals("12345", ai.AES256Dec(encrypted, key));
        // A five-byte key is no valid AES length; decryption is expected to give an empty string
        // instead of throwing.
        assertEquals("", ai.AES256Dec(encrypted, new byte[5]));
    }

    @Test
    public void settings() {
        // A setting that was never written, or was deleted, reads as an empty string rather than
        // null.
        assertEquals("", ai.SettingGetString("k"));
        ai.SettingPutString("k", "v");
        assertEquals("v", ai.SettingGetString("k"));
        ai.SettingDelete("k");
        assertEquals("", ai.SettingGetString("k"));
    }

    @Test
    public void localFiles() throws Exception {
        // FileWrite returns 0 on success; the three UTF-8 bytes of "hé" come back as two
        // characters from FileReadText and as three bytes from FileReadBinary.
        assertEquals(0, ai.FileWrite("a.txt", "h\u00e9".getBytes("UTF-8")));
        assertTrue(ai.FileExists("a.txt"));
        assertEquals("h\u00e9", ai.FileReadText("a.txt"));
        assertEquals(3, ai.FileReadBinary("a.txt").length);
        assertEquals(new File(app.getFilesDir(), "a.txt").getAbsolutePath(), ai.FileFullPath("a.txt"));

        // A name with a slash maps its first part to the directory getDir creates, so "d/b.bin"
        // lands in getDir("d"), not in a subfolder of the files directory.
        assertEquals(0, ai.FileWrite("d/b.bin", new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2}, ai.FileReadBinary("d/b.bin"));
        assertEquals(new File(app.getDir("d", Context.MODE_PRIVATE), "b.bin").getAbsolutePath(), ai.FileFullPath("d/b.bin"));

        File sub = new File(app.getFilesDir(), "sub");
        sub.mkdir();
        new FileOutputStream(new File(sub, "c")).close();
        // Files() includes nested entries, named by their path relative to the files directory,
        // such as "sub/c".
        assertTrue(ai.Files().contains("a.txt"));
        assertTrue(ai.Files().contains("sub/c"));

        assertEquals(0, ai.FileDelete("a.txt"));
        assertFalse(ai.FileExists("a.txt"));
        assertEquals("", ai.FileReadText("a.txt"));
    }

    @Test
    public void expandSeed() {
        SoftTokenInfo info = new SoftTokenInfo();
        info.SetDefaultValues();
        // The second seed differs from the first only in its last character and the third repeats
        // the first, so together they show expansion is repeatable and depends on the seed.
        info.seed32 = "JBSWY3DPEHPK3PXP";
        SoftTokenExpandSeedResult first = new SoftTokenExpandSeedResult();
        ai.ExpandSeed(info, first);
        info.seed32 = "JBSWY3DPEHPK3PXA";
        SoftTokenExpandSeedResult other = new SoftTokenExpandSeedResult();
        ai.ExpandSeed(info, other);
        info.seed32 = "JBSWY3DPEHPK3PXP";
        SoftTokenExpandSeedResult again = new SoftTokenExpandSeedResult();
        ai.ExpandSeed(info, again);

        // Sixteen Base32 characters carry 80 bits, which decode to exactly 10 bytes.
        assertEquals(16, first.seed.length());
        assertEquals(10, SoftTokenBase32.Base32Decode(first.seed).length);
        assertEquals(first.seed, again.seed);
        assertEquals(first.suffix, again.suffix);
        assertTrue(first.suffix >= 0);
        assertNotEquals(first.seed, other.seed);
        // Expanding the same root in the core with key 2 is expected to differ from what the
        // interface gave.
        ai.env.ExpandSeed(info.seed32, 2);
        assertNotEquals(first.seed, ai.env.expand_seed_result.seed);
    }

    @Test
    public void pinProtectedStorage() {
        // The store reports itself supported and needing OS version "6", but is enabled only once
        // the keyguard reports a secure device.
        assertTrue(ai.SecuritySupported());
        assertEquals("6", ai.SecurityRequiredOSVersion());
        assertFalse(ai.SecurityEnabled());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        assertTrue(ai.SecurityEnabled());

        assertTrue(ai.SecurityIsLocked());
        assertEquals(-1, ai.SecurityPut("k", "secret"));
        // SecurityRead gives -2 here; the unlock is then settled through SecurityReadCompleted,
        // where a nonzero outcome is passed back and the store stays locked.
        assertEquals(-2, ai.SecurityRead("PIN"));
        assertEquals(1, ai.SecurityReadCompleted(1));
        assertTrue(ai.SecurityIsLocked());
        // With the keystore provider removed, even outcome 0 fails with -1; the provider is added
        // back before the next step, so this test and later ones find it.
        Security.removeProvider("AndroidKeyStore");
        assertEquals(-1, ai.SecurityReadCompleted(0));
        assertTrue(ai.SecurityIsLocked());
        Security.addProvider(new AndroidKeyStoreStub());
        assertEquals(0, ai.SecurityReadCompleted(0));
        assertFalse(ai.SecurityIsLocked());

        assertEquals(0, ai.SecurityPut("k", "secret"));
        // The value is not kept as plain text in the settings under its own key.
        assertNotEquals("secret", ai.SettingGetString("k"));
        assertEquals("secret", ai.SecurityGet("k"));
        assertEquals("", ai.SecurityGet("never"));

        // Clearing the cache locks again: writes fail with -1 and stored values read as empty
        // until the next unlock.
        ai.SecurityClearCache();
        assertTrue(ai.SecurityIsLocked());
        assertEquals(-1, ai.SecurityPut("k", "other"));
        assertEquals("", ai.SecurityGet("k"));
    }

    @Test
    public void readTokenWithProtectedSeed() {
        SoftTokenCommonInterfaceAndroid storage = new SoftTokenCommonInterfaceAndroid(app);
        // Both tokens name the seed "SEED2"; token 0 also has Hash0 "H1", and the entries put
        // below show where each is looked up: "Seed2_H1" for the hashed token, "Seed21" for token
        // 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("Desc0", "d").putString("Seed0", "SEED2").putInt("SeedLength0", 21).putString("Hash0", "H1")
                .putString("Desc1", "e").putString("Seed1", "SEED2").putInt("SeedLength1", 21).commit();
        // SecurityCreate returns 0 and leaves the store open, as the unchecked puts below must
        // succeed for the reads to match.
        assertEquals(0, ai.SecurityCreate());
        ai.SecurityPut("Seed2_H1", "ABCDEFGHIJKLMNOPQRSTU");
        ai.SecurityPut("Seed21", "UTSRQPONMLKJIHGFEDCBA");

        SoftTokenInfo info = new SoftTokenInfo();
        info.SetDefaultValues();
        assertEquals(0, storage.ReadToken(0, info));
        assertEquals("ABCDEFGHIJKLMNOPQRSTU", info.seed32obfuscated);
        assertEquals(0, storage.ReadToken(1, info));
        assertEquals("UTSRQPONMLKJIHGFEDCBA", info.seed32obfuscated);
        ai.SecurityClearCache();
        // Once the store is locked again, reading the protected seed fails with -1.
        assertEquals(-1, storage.ReadToken(1, info));
    }
}
