/*
 * Adapts the app's platform interface to Android. It covers seed expansion through the shared env
 * object, UTF-8, SHA-256 and AES helpers, string settings in the default SharedPreferences, files
 * in the app's private storage, and RSA protection of settings values with a key held in
 * AndroidKeyStore. The protected values depend on call order: SecurityReadCompleted(0) calls
 * SecurityCreate, which loads the keystore and sets the static unlocked flag. SecurityGet and
 * SecurityPut need that loaded keystore, and SecurityClearCache drops it again. Failures are
 * logged and returned as empty values or -1 rather than thrown.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SoftTokenAppInterfaceAndroid implements SoftTokenAppInterface {
    public Context context;
    public SoftTokenCommon env;
    public HttpURLConnection httpsession;
    public CookieManager cookiemanager;

    /**
     * Holds the first instance constructed; later constructors leave it pointing at that first
     * object, and it stays null until one is built.
     */
    private static SoftTokenAppInterface instance = null;
    public static SoftTokenAppInterface GetInstance() {
        return instance;
    }

    public SoftTokenAppInterfaceAndroid(Context ctx, SoftTokenCommon environment) {
        context = ctx;
        env = environment;
        if (instance==null)
            instance=this;
    }

    /// expand
    public void ExpandSeed(SoftTokenInfo info, SoftTokenExpandSeedResult expanded) {
        // env.ExpandSeed writes its output into env.expand_seed_result, so the two fields can only
        // be copied out after this call returns.
        env.ExpandSeed(info.seed32, 1);
        expanded.seed = env.expand_seed_result.seed;
        expanded.suffix = env.expand_seed_result.suffix;
    }

    /// String / UTF8
    public byte[] UTF8Encode(String s) {
        try {
            // A null string or an encoding failure is caught and comes back as an empty array, so
            // callers should check the length.
            return s.getBytes("UTF-8");
        }
        catch (Exception e) {
            return new byte[0];
        }
    }

    /// SHA256
    public byte[] SHA256(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            return md.digest(bytes);
        }
        catch (Exception e) {
            return new byte[0];
        }
    }

    /// AES256
    public byte[] AES256Enc(String seed, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            byte[] iv = new byte[16];
            // A fresh IV is drawn on every call, so encrypting the same seed twice gives different
            // bytes; AES256Dec reads the IV back from the first 16 bytes.
            SecureRandom random = new SecureRandom();
            random.nextBytes(iv);
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
            byte[] encrypted = cipher.doFinal(seed.getBytes("UTF-8"));
            byte[] r = new byte[16 + encrypted.length];
            System.arraycopy(iv, 0, r, 0, 16);
            System.arraycopy(encrypted, 0, r, 16, encrypted.length);
            return r;
        }
        catch (Exception e) {
            SoftTokenAppCommon.Log("appinterface:AES256Enc: ex:%s", e.getLocalizedMessage());
            return new byte[0];
        }
    }

    /**
     * Expects the IV-then-ciphertext layout made by AES256Enc. Input shorter than 16 bytes makes
     * the second copyOfRange throw. A wrong key normally fails the padding check, and either case
     * returns "".
     */
    public String AES256Dec(byte[] encrypted, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            byte[] iv = Arrays.copyOfRange(encrypted, 0, 16);
            byte[] ciphertext = Arrays.copyOfRange(encrypted, 16, encrypted.length);
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
            byte[] decrypted = cipher.doFinal(ciphertext);
            return new String(decrypted, "UTF-8");
        }
        catch (Exception e) {
            SoftTokenAppCommon.Log("appinterface:AES256Dec: ex:%s", e.getLocalizedMessage());
            return "";
        }
    }

    ///  Persistent Settings
    public String SettingGetString(String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as "", so an unset setting cannot be told apart from one stored as
        // empty.
        return sharedPref.getString(key, "");
    }

    public void SettingPutString(String key, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // commit writes synchronously before returning; its success flag is not checked here.
        editor.commit();
    }

    public void SettingDelete(String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.commit();
    }

    /// Local Storage
    private boolean bSDCard;

    /**
     * A name containing "/" is split so that the first part names a private directory from getDir
     * and the second part names the file in it; segments after the second are not used, so "a/b/c"
     * maps to file b in directory a.
     */
    private File GetFileStreamPath(String filename) {
        File file;
        if (filename.contains("/")) {
            //-- we assume string is "directory/filename"
            String[] parts = filename.split("/");
            String dirname = parts[0];
            SoftTokenAppCommon.Log("appinterface:GetFileStreamPath:getting/creating directory %s ....", dirname);
            File dir = context.getDir(dirname, Context.MODE_PRIVATE);
            file = new File(dir, parts[1]);
        }
        else
            file = context.getFileStreamPath(filename);
        return file;
    }

    public boolean FileExists(String filename) {

        try {
            SoftTokenAppCommon.Log("appinterface:FileExists:filename:%s", filename);
            File file = GetFileStreamPath(filename);
            SoftTokenAppCommon.Log("appinterface:FileExists:exists:%b", file.exists());
            return file.exists();
        }
        catch (Exception e) {
            SoftTokenAppCommon.Log("appinterface:FileExists:ex:%s", e.getMessage());
            return false;
        }
    }

    public String FileReadText(String filename) {
        SoftTokenAppCommon.Log("appinterface:FileReadText:filename:%s", filename);
        byte[] bytes = FileReadBinary(filename);
        SoftTokenAppCommon.Log("appinterface:FileReadText:read %d bytes", bytes.length);
        // An empty file and a failed read both end up as "".
        if ( bytes.length>0 ) {
            try {
                String s=new String(bytes, "UTF-8");
                SoftTokenAppCommon.Log("appinterface:FileReadText:to UTF8 String: %d chars", s.length());
                return s;
            }
            catch (Exception e) {
                SoftTokenAppCommon.Log("appinterface:FileReadText:ex:%s", e.getMessage());
                return "";
            }
        } else
            return "";
    }

    public byte[] FileReadBinary(String filename)
    {
        try {
            SoftTokenAppCommon.Log("appinterface:FileRead: filename:%s", filename);
            // Reads in 16 KB chunks into an in-memory buffer, so the whole file is held at once. A
            // missing file throws FileNotFoundException, which is caught and returns an empty
            // array.
            byte[] buffer = new byte[16384];
            File file = GetFileStreamPath(filename);
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            try (InputStream inputStream = new FileInputStream(file)) {
                int read=0;
                while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    arrayOutputStream.write(buffer, 0, read);
                }
            }
            byte []bytes=arrayOutputStream.toByteArray();
            SoftTokenAppCommon.Log("appinterface:FileRead: ok, count:%d", bytes.length);
            return bytes;
        }
        catch (Exception e) {
            SoftTokenAppCommon.Log("appinterface:FileRead: ex:%s", e.getMessage());
            return new byte[0];
        }
    }

    public int FileWrite(String filename, byte[] data)
    {
        try {
            SoftTokenAppCommon.Log("appinterface:FileWrite: filename:%s", filename);
            File file = GetFileStreamPath(filename);
            // FileOutputStream truncates an existing file, so this replaces the contents rather
            // than appending; try-with-resources closes the stream even when write fails.
            try (FileOutputStream fs = new FileOutputStream (file)) {
                fs.write (data, 0, data.length);
            }
            SoftTokenAppCommon.Log("appinterface:FileWrite: ok, count:%d", data.length);
            return 0;
        }
        catch (Exception e) {
            SoftTokenAppCommon.Log("appinterface:FileWrite: ex:%s", e.getMessage());
            return -1;
        }
    }

    public int FileDelete(String filename) {
        try {
            SoftTokenAppCommon.Log("appinterface:FileDelete: filename:%s", filename);
            File file = GetFileStreamPath(filename);
            // The boolean from delete is ignored, so deleting a missing file still returns 0; -1
            // comes only from an exception.
            file.delete();
            return 0;
        }
        catch (Exception e) {
            SoftTokenAppCommon.Log("appinterface:FileDelete: ex:%s", e.getMessage());
            return -1;
        }
    }

    public String FileFullPath(String filename) {
        File file = GetFileStreamPath(filename);
        String path = file.getAbsolutePath();
        SoftTokenAppCommon.Log("appinterface:FileFullPath:%s", path);
        return path;
    }

    /**
     * Lists regular files in getFilesDir plus the files one level down in its subdirectories, the
     * latter as "dir/name". Deeper levels are not walked.
     */
    public ArrayList<String> Files() {
        try {
            ArrayList<String> array=new ArrayList<String>();
            File rootdir =context.getFilesDir();
            SoftTokenAppCommon.Log("appinterface:Files: dir:%s", rootdir.getAbsolutePath());
            String filelist[]=rootdir.list();
            for(String filename : filelist) {
                SoftTokenAppCommon.Log("appinterface:Files: - file:%s", filename);
                File file = new File(rootdir, filename);
                if (file.isFile())
                    array.add(filename);
                else if  (file.isDirectory()) {
                    // Reassigning filelist does not disturb the outer for-each, which keeps
                    // iterating over the array it captured at the start.
                    filelist = file.list();
                    for (String fn : filelist) {
                        File file2 = new File(file, fn);
                        if (file2.isFile()) {
                            SoftTokenAppCommon.Log("appinterface:Files: - file:%s", filename + "/" + fn);
                            array.add(filename + "/" + fn);
                        }
                    }
                }
            }
            return array;
        }
        catch (Exception e) {
            SoftTokenAppCommon.Log("appinterface:Files: ex:%s", e.getMessage());
            // Any exception, including list() returning null for an unreadable directory, gives
            // null rather than an empty list.
            return null;
        }
    }

    /// Security
    private KeyStore SecurityKeyStore = null;
    /**
     * Static, so the unlocked state outlives a single instance while SecurityKeyStore is per
     * instance; SecurityIsLocked requires both.
     */
    private static boolean bSecurityUnlocked;
    private static final String SecurityKey = "EvriVelPinProtectedStorage";
    private static final String SecurityCipher = "RSA/ECB/PKCS1Padding";

    public boolean SecuritySupported() {
        return true;
    }

    public boolean SecurityEnabled() {
        // isDeviceSecure needs API 23, so older devices always report false.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
        }
        else return false;
    }

    // create key pair to provide secure access to Android Security Store
    public int SecurityCreate() {
        SoftTokenAppCommon.Log("appinterface:SecurityCreate: begin: ");
        try {
            // Below API 23 nothing is loaded yet 0 is still returned; SecurityKeyStore stays null,
            // so SecurityIsLocked keeps reporting locked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SoftTokenAppCommon.Log("appinterface:SecurityCreate: getting keystore instance...");
                SecurityKeyStore = KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore must be loaded with a null parameter before aliases can be
                // queried.
                SecurityKeyStore.load(null);
                // generate if not done before ...
                if (!SecurityKeyStore.containsAlias(SecurityKey)) {
                    SoftTokenAppCommon.Log("appinterface:SecurityCreate: creating...");
                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                            SecurityKey,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .build();
                    KeyPairGenerator gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                    gen.initialize(spec);
                    gen.generateKeyPair();
                } else
                    SoftTokenAppCommon.Log("appinterface:SecurityCreate: already created");
            }
            SoftTokenAppCommon.Log("appinterface:SecurityCreate: end: ok");
            return 0;
        }
        catch (Exception e) {
            SoftTokenAppCommon.Log("appinterface:SecurityCreate: end: ex: %s", e.getMessage());
            // Clearing the field on failure makes SecurityIsLocked report locked and makes
            // SecurityGet and SecurityPut fail instead of using a half-loaded store.
            SecurityKeyStore = null;
            return -1;
        }
    }

    // create the device credential prompt, if supported
    public int SecurityRead(String prompt)  {
        SoftTokenAppCommon.Log("appinterface:SecurityRead: begin: prompt:%s", prompt);
        // Returns -2 on API 23 and above and -1 below it; neither value unlocks anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SoftTokenAppCommon.Log("appinterface:SecurityRead: API level ok");
            KeyguardManager mgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            mgr.createConfirmDeviceCredentialIntent("EvriVel Soft Token", prompt);
            return -2;
        }
        else {
            SoftTokenAppCommon.Log("appinterface:SecurityRead: insufficient API level");
            return -1;
        }
    }

    // handle the result of the credential prompt
    public int SecurityReadCompleted(int result) {
        SoftTokenAppCommon.Log("appinterface:SecurityReadCompleted: begin:%d", result);
        // Only 0 triggers key creation; any other value is passed back unchanged and leaves the
        // flag as it was. For example, 5 returns 5.
        if ( result==0 ) {
            // on success, create keypair
            result = SecurityCreate();
            if ( result == 0)
                bSecurityUnlocked = true;
        }
        SoftTokenAppCommon.Log("appinterface:SecurityReadCompleted: end");
        return result;
    }

    // read encrypted bytes from global settings
    public String SecurityGet(String key) {
        String value = "";
        try {
            SoftTokenAppCommon.Log("appinterface:SecurityGet: begin: key %s", key);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // An absent key returns "" without touching the keystore. A null SecurityKeyStore
            // (before SecurityCreate or after SecurityClearCache) throws a NullPointerException
            // that is caught, so the result is also "".
            String encrypted64 = sharedPref.getString(key, "");
            if ( encrypted64.length()>0 ) {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) SecurityKeyStore.getEntry(SecurityKey, null);
                PrivateKey privateKey = privateKeyEntry.getPrivateKey();
                Cipher output = Cipher.getInstance(SecurityCipher);
                output.init(Cipher.DECRYPT_MODE, privateKey);
                SoftTokenAppCommon.Log("appinterface:SecurityGet: encrypted base64:%s", encrypted64);
                byte[] encrypted = Base64.decode(encrypted64, Base64.DEFAULT);
                SoftTokenAppCommon.Log("appinterface:SecurityGet: encrypted bytes :%s", Arrays.toString(encrypted));
                byte[] decrypted = output.doFinal(encrypted);
                // Decodes with the platform default charset, matching the plain getBytes() used in
                // SecurityPut.
                value = new String(decrypted);
                SoftTokenAppCommon.Log("appinterface:SecurityGet: decrypted %d chars", value.length());
            }
        }
        catch (Exception e) {
            SoftTokenAppCommon.Log("appinterface:SecurityGet: end: ex: %s", e.getMessage());
        }
        return value;
    }

    // write encrypted bytes into global settings
    public int SecurityPut(String key, String value){
        int result=-1;
        try {
            SoftTokenAppCommon.Log("appinterface:SecurityPut: begin: key %s", key);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) SecurityKeyStore.getEntry(SecurityKey, null);
            // Encrypts with the public key from the pair's certificate, so only the matching
            // keystore private key in SecurityGet can read the value back.
            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
            Cipher input = Cipher.getInstance(SecurityCipher);
            input.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 v1.5 limits the plaintext to the key size in bytes minus 11; longer values
            // throw, and the method returns -1.
            byte[] encrypted = input.doFinal(value.getBytes());
            SoftTokenAppCommon.Log("appinterface:SecurityPut: encrypted bytes :%s", Arrays.toString(encrypted));
            String encrypted64 = Base64.encodeToString(encrypted, Base64.DEFAULT);
            SoftTokenAppCommon.Log("appinterface:SecurityPut: encrypted base64:%s", encrypted64);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Uses the same default preferences as SettingPutString, so a plain setting with the
            // same key overwrites the encrypted one.
            editor.putString(key, encrypted64);
            if (editor.commit())
                result=0;
        }
        catch (Exception e) {
            SoftTokenAppCommon.Log("appinterface:SecurityPut: end: ex: %s", e.getMessage());
        }
        return result;
    }

    public boolean SecurityIsLocked() {
        // Unlocked only when SecurityCreate has loaded the store and SecurityReadCompleted has set
        // the flag; either one missing means locked.
        boolean locked = SecurityKeyStore == null || bSecurityUnlocked == false;
        SoftTokenAppCommon.Log("appinterface:SecurityIsLocked: " + locked);
        return locked;
    }

    public void SecurityClearCache() {
        SoftTokenAppCommon.Log("appinterface:SecurityClearCache");
        SecurityKeyStore = null;
        bSecurityUnlocked = false;
    }

    public String SecurityRequiredOSVersion() {
        // Android 6 is the release with API level 23, the level the security calls check for.
        return "6";
    }
}
