package evrivel.softtoken.SoftTokenAndroidNative;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

// the token core
class SoftTokenCommon {
    public SoftTokenExpandSeedResult expand_seed_result = new SoftTokenExpandSeedResult();

    /**
     * Derives a seed from a root seed and an expansion key into expand_seed_result: SHA-256 over
     * the root's decoded bytes followed by the key's four bytes. The seed is the Base32 of the
     * digest's first 10 bytes (16 characters), the suffix a non-negative int from the next 4.
     */
    public void ExpandSeed(String seed32, int key) {
        expand_seed_result.SetDefaultValues();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(SoftTokenBase32.Base32Decode(seed32));
            md.update(ByteBuffer.allocate(4).putInt(key).array());
            byte[] digest = md.digest();
            expand_seed_result.seed = SoftTokenBase32.Base32Encode(Arrays.copyOf(digest, 10));
            expand_seed_result.suffix = ByteBuffer.wrap(digest, 10, 4).getInt() & 0x7FFFFFFF;
        }
        catch (Exception e) {
            SoftTokenAppCommon.Log("common:ExpandSeed: ex:%s", e.getMessage());
        }
    }
}
