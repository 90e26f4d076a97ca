/*
 * Text and number helpers used by the token code: hex encoding and decoding, decimal parsing, and
 * percent-encoding with a "%uXXXX" form for characters above 255.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

import java.util.Arrays;

class SoftTokenLib {

	public static String ByteToHex(int in)
	{
		final String hex = "0123456789ABCDEF";
		
		String str = "";
		// Only the low 8 bits are used; e.g. 0x1A3 gives "A3".
		str += hex.charAt((in & 0x000000f0) >>  4);
		str += hex.charAt((in & 0x0000000f)      );
		
		return str;
	}

	public static String BufferToHex(byte[] p_buffer, String p_prefix, String p_postfix)
	{

		String str = "";
		for (int i=0; i<p_buffer.length; i++)
		{
			// Masking with 0xff turns negative bytes into 0 to 255 before formatting.
			str += p_prefix + ByteToHex(p_buffer[i] & 0xff) + p_postfix;
		}
		
		return str;
	}

	public static byte[] HexToBuffer(String hex)
	{
		// Expects an even length; each pair sets the high nibble first, so "3F" gives 0x3F.
		byte[] res = new byte[hex.length()/2];
		int j = 0;
		
		for (int i=0; i<hex.length(); i++)
		{
			int val = HexCharValue(hex.charAt(i));
			if (i % 2 == 0)
			{
				res[j] = (byte) (val << 4);
			} else
			{
				res[j] = (byte) (res[j] & 0xff | val);
				j++;
			}
		}
		
		
		return res;
	}
	
	public static String IntToString (int val, int base)
	{
		if (base==16)
		{
			return Integer.toHexString(val);
		}
		else
		{
			return Integer.toString(val);
		}
	}
	
	public static String DoubleToString (double val)
	{
		return Double.toString(val);
	}
	
	public static int StringToInt (String val)
	{
		int unit = 1;
		int sum = 0;
		
		// Reads digits right to left with growing powers of ten; "42" gives 2*1 + 4*10 = 42.
		for (int i=val.length() - 1; i>=0; i--)
		{
			int a = val.charAt(i) - 0x30;
			sum += a * unit;
			unit *= 10;
		}
		
		return sum;
	}
	
	public static String StringReplaceAll (String val, String from, String to)
	{
		return val.replace(from, to);
	}
	
	public static String UrlEncode (String val)
	{
		String res = "";
		
		for (int i=0; i<val.length(); i++)
		{
			char ch = val.charAt(i);
			String tmp; 
			if (ch > 255)
			{
				// e.g. 0x263A becomes "%u263A"; shorter hex is zero-padded to four digits.
				tmp = IntToString(ch, 16);
				while (tmp.length() < 4)
				{
					tmp = "0" + tmp;
				}
				tmp = "%u" + tmp;
			} else if (!Character.isLetterOrDigit(ch) && !(ch == '-') && !(ch == '_') && !(ch == '.') && !(ch == '~'))
			{
				// e.g. a space becomes "%20".
				tmp = "%" + ByteToHex(ch); 
			} else
			{
				tmp = "" + ch;
			}
			
			res += tmp;
		}
		
		return res;
	}

	public static String UrlDecode (String val)
	{
		int idx_res=0;
		int len = val.length();
		
		// calculate required buffer length
		int i=0;
		// First pass counts output length: each "%XX" shrinks it by 2 and each "%uXXXX" by 5, so
		// "a%20b" (5) gives 3.
		while (i<val.length())
		{
			if (val.charAt(i) == '%')
			{
				// "%u" marks a four-digit unicode escape
				if (val.startsWith("u", i+1))
				{
					len -= 5;
					i += 5;
				} else
				{
					len -= 2;
					i += 2;
				}
				// an escape cut short by the end of the string makes the value invalid
				if (i >= val.length())
					return "";
			}
			i++;
		}

		// initialize the array with placeholder characters @, we are replacing them one by one
		char[] charArray = new char[len];
		Arrays.fill(charArray,'@');
		StringBuilder res = new StringBuilder (new String(charArray));
		
		i=0;
		while (i<val.length())
		{
			char ch = val.charAt(i);
			if (ch == '%')
			{
				// "%u" marks a four-digit unicode escape
				char ch2 = val.charAt(i+1);
				if (ch2 == 'u')
				{
					ch = (char) ((HexCharValue(val.charAt(i+2)) << 12) + (HexCharValue(val.charAt(i+3)) << 8) + (HexCharValue(val.charAt(i+4)) << 4) + HexCharValue(val.charAt(i+5)));
					i += 5;
				} else
				{
					ch = (char) ((HexCharValue(val.charAt(i+1)) << 4) + HexCharValue(val.charAt(i+2)));
					i += 2;
				}
			} else if (ch == '+')
			{
				// '+' is decoded as a space, as in form encoding.
				ch = ' ';
			}
			
			res.setCharAt(idx_res, ch);
			
			idx_res++;
			i++;
		}
		
		return res.toString();
	}
	
	
	public static int HexCharValue (char p_char)
	{
		if ((p_char >= '0') && (p_char <= '9'))
		{
			return p_char - 0x30;
		} else if ((p_char >= 'A') && (p_char <= 'Z'))
		{
			// 'A' and 'a' both give 10; characters that are not digits or letters give 0.
			return p_char - 0x37;
		} else if ((p_char >= 'a') && (p_char <= 'z'))
		{
			return p_char - 0x57;
		} else 
		{
			return 0;
		}
	}
	
}
