package evrivel.softtoken.SoftTokenAndroidNative;

import java.util.ArrayList;

class SoftTokenInfo
{
	public static final int Flag_OneswipeOfflineQrcode		= 1 << 0;
	public static final int Flag_OneswipeOnline				= 1 << 1;
	public static final int Flag_Pin						= 1 << 2;
	public static final int Flag_OneswipeOfflineNfc			= 1 << 3;
	public static final int Flag_SendResponseCode			= 1 << 4;

	public static final int HOTP = 0;
	public static final int TOTP = 1;
	
	public int 			index;
	public String		description;
	public String 		seed32obfuscated;
	public String 		seed32;
	private byte[] 	seed;
	private byte[] 	challenge;
	public int			digits;
	public int			period;
	public int			tokentype;
	public String		issuer;
	public String 		enrolurl;
	public int 			flags;		
	public int 			oneswipe_preference;
	public boolean 		bExpand;
	public String 		build;		
	public int 			counter;				
	public String 		seed32_root;		
	public int 			expansion_key;		
	public ArrayList<String> active_buttons;
	
	
	public void SetDefaultValues ()														
	{
		index				= -1;
		description 		= "";
		seed32obfuscated	= "";
		seed32 				= "";
		seed 				= new byte[0];
		challenge			= new byte[0];
		digits 				= 6;
		period 				= 30;
		tokentype			= TOTP;
		issuer				= "";
		enrolurl			= "";
		flags 				= 0;
		oneswipe_preference = 0;
		bExpand 			= false;
		build 				= null;
		seed32_root			= "";
		expansion_key		= 0;
		active_buttons		= new ArrayList<String>();
	}
	
	/**
	 * Only references are copied, so seed and challenge arrays end up shared with p_si; counter
	 * and active_buttons are not copied.
	 */
	public void CopyFrom (SoftTokenInfo p_si)														
	{
		index				= p_si.index;
	    description 		= p_si.description;
	    seed32obfuscated 	= p_si.seed32obfuscated;
	    seed32			 	= p_si.seed32;
	    seed 				= p_si.seed;
	    challenge		 	= p_si.challenge;
	    digits 				= p_si.digits;
	    period 				= p_si.period;
	    tokentype     		= p_si.tokentype;
	    issuer				= p_si.issuer;
	    enrolurl			= p_si.enrolurl;
	    flags 				= p_si.flags;		
	    oneswipe_preference = p_si.oneswipe_preference;
	    bExpand 			= p_si.bExpand;
	    build 				= p_si.build;		
	    seed32_root			= p_si.seed32_root;		
	    expansion_key		= p_si.expansion_key;
	 }	
	
	public void SetSeed32 (String val)
	{
		seed32 = val;
		seed = SoftTokenBase32.Base32Decode(val);
	}
	
	public void SetPeriod (int val)
	{
		period = val;
	}

	/**
	 * Returns the seed array itself when no challenge is set, otherwise a new array of seed bytes
	 * followed by challenge bytes; e.g. a 10-byte seed and 4-byte challenge give 14 bytes with the
	 * challenge at positions 10 to 13.
	 */
	public byte[] GetSeed ()
	{
		int l2 = challenge.length;
		
		if (l2 == 0)
		{
			return seed;	// challenge is empty
		} else
		{
			int l1 = seed.length;
			byte[] res = new byte[l1 + l2];
			
			for (int i=0; i<l1; i++) 
			{
				res[i] = seed[i];
			}
			

			for (int i=0; i<l2; i++) 
			{
				res[l1+i] = challenge[i];							
			}
			
			return res;
		}
	}
	
	public int GetPeriod ()
	{
		return period;	
	}

	public void AddChallenge (byte[] p_data)
	{
		challenge = p_data;
	}

	public void RemoveChallenge ()
	{
		challenge = new byte[0];		
	}
	

	public boolean CheckDigits ()
	{
		return ((digits == 6) || (digits == 8));
	}

	public boolean CheckPeriod ()
	{
		return ((period == 30) || (period == 60));
	}

	public boolean CheckSeed()
	{
		return (seed32.length() == 13) || (seed32.length() >= 16);
	}
	
	public boolean CheckObfuscatedSeed ()
	{
		// 21 = 13 seed characters + 8 hash characters; 24 and up leaves at least 16 seed
		// characters.
		if (seed32obfuscated.length() == 21)
		{
			return true;
		} else 
		{
			return (seed32obfuscated.length() >= 24);
		}
	}
	
	public boolean CheckEnrolURL ()
	{
		return (enrolurl.length() > 0);
	}

	/**
	 * Text after the first '|'; e.g. "Alice|Work" gives "Work".
	 */
	public String GetCurrentDescription ()
	{
		if (description.contains("|"))
		{
			return description.substring(description.indexOf("|")+1, description.length());
		} else
		{
			return description;
		}
	}

	public String GetOriginalDescription ()
	{
		if (description.contains("|"))
		{
			// A '|' at index 0 fails the > 0 test, so "|x" returns the whole string.
			return description.substring(0, (description.indexOf("|") > 0) ? description.indexOf("|") : description.length());
		} else
		{
			return description;
		}
	}
	
	/**
	 * The description keeps the first name before a '|' and the newest name after it; e.g. on an
	 * empty description "Alice" is stored as is, then "Bob" gives "Alice|Bob", and a later "Carol"
	 * gives "Alice|Carol".
	 */
	public void UpdateDescription (String val)
	{
		// strip the separator character from the new description
		while (val.contains("|"))
		{
			val = val.substring(0, val.indexOf("|")) + val.substring(val.indexOf("|") + 1, val.length());
		}

		if (GetOriginalDescription().length() > 0)
		{
			description = GetOriginalDescription() + '|' + val;
		} else
		{
			description = val;
		}
	}


	public String GetObfuscatedHash () 
	{
		// The last 8 characters; needs a string of at least 8 characters.
		return seed32obfuscated.substring(seed32obfuscated.length() - 8, seed32obfuscated.length());
	}

	public String GetObfuscatedSeed32 () 
	{
		// Everything before the 8-character hash, or the whole string when it has 8 characters or
		// fewer.
		return seed32obfuscated.substring(0, ((seed32obfuscated.length() - 8 )> 0) ? (seed32obfuscated.length() - 8 ) : seed32obfuscated.length());
	}
	
	public boolean IsOneswipeOnlineAllowed ()
	{
		// flags > 0 makes any negative value deny every feature, even with the bit set.
		return ((flags > 0) && ((flags & Flag_OneswipeOnline) > 0));
	}

	public boolean IsOneswipeOfflineNfcAllowedAndAppsAvailable ()
	{
		return false;
	}
	
	public boolean IsOneswipeOfflineQrcodeAllowed ()
	{
		return ((flags > 0) && ((flags & Flag_OneswipeOfflineQrcode) > 0));
	}
	
	public boolean IsOneswipeOfflineNfcAllowed ()
	{
		return ((flags > 0) && ((flags & Flag_OneswipeOfflineNfc) > 0));
	}

	public boolean IsPinRequired ()
	{
		return ((flags > 0) && ((flags & Flag_Pin) > 0));
	}

	public boolean IsSendResponseCodeSupported() 
	{
		return ((flags > 0) && ((flags & Flag_SendResponseCode) > 0));
	}
	
	/**
	 * Priority is online, then NFC, then QR code; the choice is stored, and if none is allowed it
	 * stays 0 and is worked out again on the next call.
	 */
	public int GetOneswipePreference ()
	{
		if (oneswipe_preference == 0) // no preference yet, pick the first allowed method
		{
			if (IsOneswipeOnlineAllowed())
			{
				oneswipe_preference = Flag_OneswipeOnline;
			} else if (IsOneswipeOfflineNfcAllowed())
			{
				oneswipe_preference = Flag_OneswipeOfflineNfc;
			} else if (IsOneswipeOfflineQrcodeAllowed())
			{
				oneswipe_preference = Flag_OneswipeOfflineQrcode;
			}			
		}
		
		return oneswipe_preference;
	}

	public String ParseAuthURL (String p_url)
	{
		String user_id;
		String pname;
		String pdata;
		int amp;
		
		SetDefaultValues();
		// QR-code offline is on unless an issuer or flags parameter overrides it.
		flags = Flag_OneswipeOfflineQrcode;
		
		if (!p_url.startsWith("otpauth://totp/"))
		{
			return "Invalid: prefix";			
		}
		
		if (!p_url.contains("?"))
		{
			return "Invalid: '?' not found";			
		}
		
		user_id = SoftTokenLib.UrlDecode(p_url.substring(15, (p_url.indexOf("?") > 0) ? p_url.indexOf("?") : p_url.length()));
		if (user_id.length() == 0)
		{
			return "Invalid: UserID blank";			
		}
		
		UpdateDescription(user_id);
		
		p_url = p_url.substring(p_url.indexOf("?") + 1, p_url.length());
		do {
			// an '&' at the very start ends the parameter list
			amp = p_url.contains("&") ? p_url.indexOf("&") : 0;
			pdata = p_url.substring(0, (amp > 0) ? amp : p_url.length()); 

			if (pdata.contains ("="))
			{
				pname = pdata.substring(0, (pdata.indexOf("=") > 0) ? pdata.indexOf("=") : pdata.length());
				pdata = SoftTokenLib.UrlDecode(pdata.substring(pdata.indexOf("=") + 1, pdata.length()));
			} else
			{
				pname = pdata;
				pdata = "";
			}

			if (pname.equals("secret"))
			{
				if (pdata.length() == 0)
				{
					return "Invalid: seed blank";			
				}	
				SetSeed32(pdata);
			} else if (pname.equals("issuer"))
			{
				if (!pdata.equals("EvriVel"))
				{
					// Any other issuer turns off every feature flag, though a later flags or
					// flagsV9 parameter can set them again.
					flags = 0;
				}
			} else if (pname.equals("digits"))
			{
				digits = SoftTokenLib.StringToInt(pdata);
			} else if (pname.equals("period"))
			{
				if (pdata.equals("30"))
				{
					period = 30;
				} else if (pdata.equals("60"))
				{
					period = 60;
				} else
				{
					// Any period other than "60" falls back to 30.
					period = 30;
				}
			} else if (pname.equals("counter"))
			{
			} else if (pname.equals("algorithm"))
			{
			} else if (pname.equals("display"))
			{
				UpdateDescription(pdata);
			} else if (pname.equals("secenrol"))
			{
				enrolurl = pdata;	
			} else if (pname.equals("flags"))
			{
				if (pdata.length() == 0)
				{
					return "Invalid: flags blank";
				}
				// Reads only the first character as a single decimal digit, so "5" gives Pin plus
				// QR code offline.
				flags = pdata.charAt(0) - 0x30;
			} else if (pname.equals("flagsV9"))
			{
				flags = SoftTokenLib.StringToInt(pdata);
			}
			
			if (amp > 0)
			{
				p_url = p_url.substring(amp + 1, p_url.length());
			} else
			{
				break;
			}
		} while (true);

		// The secret is the only parameter that must be present.
		if (seed32.length() == 0)
		{
			return "Invalid: Required parameter missing";	
		}
		
		return "OK";

	}

}
