/*
 * Tests the Android token storage: numbered entries in the default shared preferences (Desc0,
 * Seed0, SeedLength0 and optional ones) read into a SoftTokenInfo, and the device id, taken from a
 * saved install id while the new key is in use and from ANDROID_ID while a stored token lacks a
 * TokenType entry. It also runs the build-string candidate generator to its end. storeToken writes
 * the three entries that a readable token needs.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoftTokenCommonInterfaceAndroidTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final SoftTokenCommonInterfaceAndroid storage = new SoftTokenCommonInterfaceAndroid(app);
    private final SoftTokenInfo info = new SoftTokenInfo();

    private void storeToken(String seed32, int seedLength) {
        prefs.edit().putString("Desc0", "d").putString("Seed0", seed32).putInt("SeedLength0", seedLength).commit();
    }

    @Test
    public void readTokenFromSettings() {
        storeToken(SoftTokenBase32.Base32Encode("ABCDEFGHIJKLMNOPQRSTU".getBytes()), 21);
        prefs.edit().putInt("Digits0", 8).putInt("Period0", 60).putString("Build0", "1234567890123").commit();
        info.SetDefaultValues();
        assertEquals(0, storage.ReadToken(0, info));
        assertEquals("d", info.description);
        assertEquals("ABCDEFGHIJKLMNOPQRSTU", info.seed32obfuscated);
        assertEquals(8, info.digits);
        assertEquals(60, info.period);
        // With no Flags0 entry the flags read as 1.
        assertEquals(1, info.flags);
        assertEquals("1234567890123", info.build);

        // A period of 45 is read as 30, a build that is not 13 digits reads as null, and a stored
        // Flags0 replaces the default.
        prefs.edit().putInt("Period0", 45).putInt("Flags0", 4).putString("Build0", "123").commit();
        assertEquals(0, storage.ReadToken(0, info));
        assertEquals(30, info.period);
        assertEquals(4, info.flags);
        assertNull(info.build);
        // For an HOTP record the period stays as the caller set it, 0 here.
        info.tokentype = SoftTokenInfo.HOTP;
        info.period = 0;
        assertEquals(0, storage.ReadToken(0, info));
        assertEquals(0, info.period);
    }

    @Test
    public void readTokenRejectsMissingOrBadValues() throws Exception {
        info.SetDefaultValues();
        // ReadToken fails with -1 when entries are missing, when the seed is not Base32, when the
        // length is 0, and when the description is empty.
        assertEquals(-1, storage.ReadToken(0, info));
        storeToken("!!!!!!!!", 4);
        assertEquals(-1, storage.ReadToken(0, info));
        storeToken("MZXW6YTB", 0);
        assertEquals(-1, storage.ReadToken(0, info));
        prefs.edit().putInt("SeedLength0", 4).putString("Desc0", "").commit();
        assertEquals(-1, storage.ReadToken(0, info));
        // a protected seed read before the app interface exists
        Field instance = SoftTokenAppInterfaceAndroid.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        storeToken("SEED2", 21);
        assertEquals(-1, storage.ReadToken(0, info));
    }

    @Test
    public void deleteTokenRemovesIt() {
        storeToken("MZXW6YTB", 4);
        info.SetDefaultValues();
        assertEquals(0, storage.ReadToken(0, info));
        assertEquals(0, storage.DeleteToken(0));
        assertEquals(-1, storage.ReadToken(0, info));
    }

    @Test
    public void newInstallCreatesInstallIdAndKeepsTheKey() {
        // With no stored tokens the new key is used; the first GetDeviceId saves a 16-character
        // install id under "II", and later calls return the same non-negative id.
        assertTrue(storage.useGetKeyNew());
        int id = storage.GetDeviceId();
        assertEquals(16, prefs.getString("II", "").length());
        assertTrue(id >= 0);
        assertEquals(id, storage.GetDeviceId());
        assertTrue(storage.useGetKeyNew());
    }

    @Test
    public void upgradeUsesTheOldKeyOverAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "AB");
        storeToken("MZXW6YTB", 4);
        assertFalse(storage.useGetKeyNew());
        // For ANDROID_ID "AB" the id is 'A' ^ ('B' << 4) = 65 ^ 1056 = 1121, and no install id is
        // written.
        assertEquals(65 ^ (66 << 4), storage.GetDeviceId());
        assertFalse(prefs.contains("II"));
        // Once a token records a TokenType, the new key is chosen again.
        prefs.edit().putString("TokenType0", "1").commit();
        assertTrue(storage.useGetKeyNew());
    }

    private void setImei(String imei) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    private int idWithImei(String imei, int cachedLength) {
        prefs.edit().putInt("IL", cachedLength).commit();
        setImei(imei);
        return storage.GetDeviceId();
    }

    @Test
    public void cachedImeiLengthShapesTheImei() {
        // With READ_PHONE_STATE granted, the IMEI is read and its length, 15, is cached under
        // "IL".
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setImei("490154203237518");
        storage.GetDeviceId();
        assertEquals(15, prefs.getInt("IL", 0));
        // The cached length shapes the id: at 14 a fifteenth digit changes nothing; at 15 a
        // 14-digit IMEI matches the 15-digit one ending in 8 but not the one ending in 0.
        assertEquals(idWithImei("49015420323751", 14), idWithImei("490154203237518", 14));
        assertEquals(idWithImei("490154203237518", 15), idWithImei("49015420323751", 15));
        assertNotEquals(idWithImei("490154203237510", 15), idWithImei("49015420323751", 15));
    }

    @Test
    public void getbuildTakesBuildAndForcebuild() {
        // Without overrides getbuild gives 13 digits; with both set, the build's non-dash
        // characters overlay forcebuild, so "12-----------" over thirteen zeros gives
        // "1200000000000".
        assertTrue(storage.getbuild().matches("[0-9]{13}"));
        storage.forcebuild = "0000000000000";
        storage.build = "12-----------";
        assertEquals("1200000000000", storage.getbuild());
    }

    @Test
    public void buildnextRunsThroughEveryCandidate() {
        assertFalse(storage.buildAlreadyRun());
        storage.buildinit();
        assertEquals("id0999999999999", storage.buildnext("id9999999999999"));
        assertEquals("id1999999999999", storage.buildnext("id9999999999999"));
        int count = 2;
        while (storage.buildnext("id9999999999999") != null)
            count++;
        // The total matches 13×10 + C(13,2)×100 + C(13,3)×1000, the ways to set one, two or three
        // of the 13 digits to any values; after the null that ends the run, buildAlreadyRun turns
        // true.
        assertEquals(130 + 7800 + 286000, count);
        assertTrue(storage.buildAlreadyRun());
    }
}
