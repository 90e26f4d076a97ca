/*
 * Declares what the token core needs from its host: seed expansion written into a result the
 * caller passes, UTF-8 and SHA-256, AES-256 of a string under a byte key, key/value settings,
 * local files, and a protected store that must be unlocked before use. File and security calls
 * report through int status codes.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

import java.util.ArrayList;

// platform services for the token core
interface SoftTokenAppInterface {
    /// expand
    public void ExpandSeed(SoftTokenInfo info, SoftTokenExpandSeedResult expanded);

    /// String / UTF8
    public byte[] UTF8Encode(String s);

    /// SHA256
    public byte[] SHA256(byte[] bytes);

    /// AES256
    public byte[] AES256Enc(String seed, byte[] key);
    public String AES256Dec(byte[] encrypted, byte[] key);

    ///  Persistent Settings
    public String SettingGetString(String key);
    public void SettingPutString(String key, String value);
    public void SettingDelete(String key);

    /// Local Storage
    public boolean FileExists(String filename);
    public String FileReadText(String filename);
    public byte[] FileReadBinary(String filename);
    public int FileWrite(String filename, byte[] data);
    public int FileDelete(String filename);
    public String FileFullPath(String filename);
    public ArrayList<String> Files();

    /// Security
    public boolean SecuritySupported();
    public boolean SecurityEnabled();
    public int SecurityCreate();
    /**
     * Unlocking takes two calls: SecurityRead starts it and SecurityReadCompleted receives the
     * outcome.
     */
    public int SecurityRead(String prompt);
    public int SecurityReadCompleted(int result);
    public String SecurityGet(String key);
    public int SecurityPut(String key, String value);
    public boolean SecurityIsLocked();
    public void SecurityClearCache();
    public String SecurityRequiredOSVersion();
}
