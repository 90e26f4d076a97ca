/*
 * Encodes and decodes base32 with the alphabet A–Z then 2–7, one 5-byte group per 8 characters.
 * Decoding also accepts lowercase and reads '0' and '1' as 'O' and 'I'. The static Base32Error
 * flag is set by either map function on a bad input, reset at the start of each encode or decode,
 * and checked after each group, which turns any error into an empty result.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

class SoftTokenBase32 {
    private static int Base32Error;
    public static byte Base32DecodeMap(char c) {
        if (Character.isUpperCase(c))
            return (byte) (c-'A');
        else if (Character.isLowerCase(c))
            return (byte) (c-'a');
        else if ( Character.isDigit(c) && c<='7' )
            if ( c=='0' )
                return 14;
            else if ( c=='1' )
                return 8;
            else
                return (byte) (((c-'2')+26));
        else {
            Base32Error |= 0x01;
            return 0;
        }
    }

    public static char Base32EncodeMap(int n) {
        if ( n>=0 && n<=25)
            return (char) (n+'A');
        else if ( n>=26 && n<=31 )
            return (char) ((n-26)+'2');
        else{
            Base32Error |= 0x01;
            return 0;
        }
    }

    /**
     * Short input is padded with 'A' (value 0) up to a multiple of 8; e.g. "AB" becomes "ABAAAAAA"
     * and yields 5 bytes. An empty string gives an empty array.
     */
    public static byte[] Base32Decode(String string) {
        int len=string.length();
        while ( (len % 8 != 0 ) ) {
            string += "A";
            len = string.length();
        }

        byte []result = new byte[(len/8)*5];
        // Decoding and encoding each reset the flag.
        Base32Error = 0;

        int u=0;
        for (int p=0; p<len; p+=8, u+=5) {
            char a = string.charAt(p + 0);
            char b = string.charAt(p + 1);
            char c = string.charAt(p + 2);
            char d = string.charAt(p + 3);
            char e = string.charAt(p + 4);
            char f = string.charAt(p + 5);
            char g = string.charAt(p + 6);
            char h = string.charAt(p + 7);

            // Each output byte gathers 8 of the 40 bits spread over the eight 5-bit values, and
            // the cast to byte drops bits shifted past the low eight.
            result[u + 0] = (byte) ((Base32DecodeMap(a) << 3) | (Base32DecodeMap(b) >> 2));
            result[u + 1] = (byte) ((Base32DecodeMap(b) << 6) | (Base32DecodeMap(c) << 1) | (Base32DecodeMap(d) >> 4));
            result[u + 2] = (byte) ((Base32DecodeMap(d) << 4) | (Base32DecodeMap(e) >> 1));
            result[u + 3] = (byte) ((Base32DecodeMap(e) << 7) | (Base32DecodeMap(f) << 2) | (Base32DecodeMap(g) >> 3));
            result[u + 4] = (byte) ((Base32DecodeMap(g) << 5) | Base32DecodeMap(h));

            if (Base32Error>0)
                return new byte[0];
        }
        return result;
    }

    public static String Base32Encode(byte[] bytes) {
        int len = bytes.length;
        int streams=len/5;
        if ( (len % 5)>0 )
            streams+=1;
        // Input is zero-padded to a multiple of 5 bytes and the output is not trimmed, so 1 byte
        // still produces 8 characters.
        byte []buffer =new byte[streams*5];
        Base32Error = 0;
        for (int i=0; i<len;i++)
            buffer[i]=bytes[i];
        for (int i=len; i<streams*5;i++)
            buffer[i]=0;
        String result = "";
        for (int s=0; s<streams; s++) {
            int b=(0x000000FF & buffer[s*5+0]),
                    c=(0x000000FF & buffer[s*5+1]),
                    d=(0x000000FF & buffer[s*5+2]),
                    e=(0x000000FF & buffer[s*5+3]),
                    f=(0x000000FF & buffer[s*5+4]);

            result += Base32EncodeMap(b >> 3);
            result += Base32EncodeMap( ((b & 0x07)<<2) | (c >> 6) );
            result += Base32EncodeMap( (c >> 1) & 0x1F );
            result += Base32EncodeMap( ((c & 0x01)<<4) | (d >> 4) );
            result += Base32EncodeMap( ((d & 0x0F)<<1) | (e >> 7) );
            result += Base32EncodeMap( (e >> 2) & 0x1F );
            result += Base32EncodeMap( ((e & 0x03)<<3) | (f >> 5) );
            result += Base32EncodeMap( (f & 0x1F) );

            if (Base32Error>0)
                return "";
        }

        return result;
    }

    /**
     * Packs the low 20 bits of left and 20 bits of right into 5 bytes, which become 8 characters;
     * e.g. left=1, right=2 gives bytes 00 00 10 00 02 and "AAABAAAC".
     */
    public static String Base32EncodeTwoIntegers(int left, int right) {
        byte bytes[] = new byte[5];
        bytes[0] = (byte) (0x000000ff & ((0x000FF000 & left)>>12));
        bytes[1] = (byte) (0x000000ff & ((0x00000FF0 & left)>>4));
        bytes[2] = (byte) (0x000000ff & ((0x0000000F & left)<<4 | (right>>16)));
        bytes[3] = (byte) (0x000000ff & ((0x0000FF00 & right)>>8));
        bytes[4] =(byte) (0x000000ff & ((0x000000FF & right)));
        return SoftTokenBase32.Base32Encode(bytes);
    }

}
