/*
 * Stores soft token settings in the app's default SharedPreferences, most of them under a key name
 * with the token id appended, and derives an integer device id. ReadToken fills a SoftTokenInfo
 * from those keys, taking the seed either from Base32 text or, when the stored seed reads "SEED2",
 * from the app interface's secure store. GetDeviceId folds the IMEI, ANDROID_ID, a random install
 * id and a 13-digit build string into one int, or uses GetDeviceIdOld for installs that hold token
 * 0 data but no install id. getbuild shares the build and forcebuild fields with callers, and
 * buildinit resets the counters that each buildnext call advances while walking variants of the
 * last 13 characters of an id.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.SecureRandom;

//implementation of interface class to access token storage
//settings are stored in " KEY_xxx ( + instanceid) "

class SoftTokenCommonInterfaceAndroid extends SoftTokenCommonInterface
{
	/**
	 * Per-token entries append the token id, e.g. "Desc"+3 gives "Desc3", while BR, IL and II are
	 * stored without a suffix.
	 */
	public static String KEY_BR					= "BR";
	public static String KEY_DESC				= "Desc";
	public static String KEY_SEED				= "Seed";
	public static String KEY_SEED_LENGTH		= "SeedLength";
	/**
	 * Looked up in the app's secure store as "Seed2"+token id, or as "Seed2_"+hash when a Hash
	 * entry exists.
	 */
	public static String KEY_SEED_ENCRYPTED	= "Seed2";
	public static String KEY_SEED_HASH			= "Hash";
	public static String KEY_TOKEN_TYPE		= "TokenType";
	public static String KEY_DIGITS			= "Digits";
	public static String KEY_PERIOD				= "Period";
	public static String KEY_GDIC				= "GDIC";
	public static String KEY_COUNTER			= "Counter";
	public static String KEY_ONESWIPEPREFERENCE= "OneswipePreference";
	public static String KEY_IMEI_LENGTH		= "IL";
	public static String KEY_INSTALLID			= "II";
	public static String KEY_HOSTL				= "HL";
	public static String KEY_IDL				= "IDL";

	public static String KEY_FLAGS				= "Flags";
	public static String KEY_ENROLURL			= "EnrolURL";
	public static String KEY_BUILD				= "Build";



	/**
	 * Used for every SharedPreferences lookup and for the telephony and ANDROID_ID queries.
	 */
	private Context context;

	public SoftTokenCommonInterfaceAndroid(Context context){
		this.context			= context;
		this.build				= null;
		this.forcebuild			= null;
		// The build override fields start null, so getbuild returns the generated digits until a
		// caller sets them.
		SeedVersion				="2";
	}

	/**
	 * Returns 0 with info filled, or -1 as soon as Desc, Seed or SeedLength is missing, empty or
	 * zero, or the seed ends up empty; fields set before a failure stay set in info.
	 */
	@Override
	public int ReadToken(int token_id, SoftTokenInfo info)	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

		if( sharedPreferences.contains(KEY_DESC+token_id)==false || sharedPreferences.contains(KEY_SEED+token_id)==false || sharedPreferences.contains(KEY_SEED_LENGTH+token_id)==false )
		{
			SoftTokenAppCommon.Log("INT   : ReadToken: err: contains() returned false for DESC or SEED");
			return -1;
		} else{
			SoftTokenAppCommon.Log("INT   : ReadToken: contains() DESC / SEED = true");
		}
			
		info.description=sharedPreferences.getString(KEY_DESC+token_id,"");
		if( info.description.length()==0 ) {
			SoftTokenAppCommon.Log("INT   : ReadToken: err: desc length() zero");
			return -1;
		}

		info.seed32obfuscated	   	=sharedPreferences.getString(KEY_SEED+token_id,"");
		if( info.seed32obfuscated.length()==0 ) {
			SoftTokenAppCommon.Log("INT   : ReadToken: err: seed length() zero");
			return -1;
		}

		// SeedLength is the number of decoded characters kept, e.g. a value of 20 keeps the first
		// 20 characters after Base32 decoding.
		int SeedLength				=sharedPreferences.getInt(KEY_SEED_LENGTH+token_id,0);
		if( SeedLength==0 ) {
			SoftTokenAppCommon.Log("INT   : ReadToken: err: seedlength zero");
			return -1;
		}
		
		SoftTokenAppCommon.Log("INT   : ReadToken: Got DESC=%s", info.description);
		
		if( sharedPreferences.contains(KEY_DIGITS+token_id)==true ) {
			info.digits=sharedPreferences.getInt(KEY_DIGITS+token_id,0);
			SoftTokenAppCommon.Log("INT   : ReadToken: Found setting DIGITS:%d",info.digits);
		}
			
		// tokentype is not read from preferences here, so the period is loaded only if the caller
		// already set it to 1 in info.
		if( info.tokentype==1 ){
			if( sharedPreferences.contains(KEY_PERIOD+token_id)==true ) {
				info.period				=sharedPreferences.getInt(KEY_PERIOD+token_id,30);
				SoftTokenAppCommon.Log("INT   : ReadToken: Found setting PERIOD:%d",info.period);
				// Any stored period other than 60 becomes 30, e.g. 45 gives 30.
				if(info.period!=60) info.period=30;	//allow 30 or 60
			}
		}
		
		if( sharedPreferences.contains(KEY_FLAGS+token_id)==true ) {
			info.flags=sharedPreferences.getInt(KEY_FLAGS+token_id,0);
			SoftTokenAppCommon.Log("INT   : ReadToken: Found setting FLAGS:%d",info.flags);
		} else {
			info.flags=1;	//default
			SoftTokenAppCommon.Log("INT   : ReadToken: Using default FLAGS:%d",info.flags);
		}
			
		if( sharedPreferences.contains(KEY_ONESWIPEPREFERENCE+token_id)==true )
			info.oneswipe_preference	=sharedPreferences.getInt(KEY_ONESWIPEPREFERENCE+token_id,0);
		else
			info.oneswipe_preference	=0;

		// A missing EnrolURL gives an empty string, not null.
		info.enrolurl =sharedPreferences.getString(KEY_ENROLURL+token_id,"");

		info.build		=sharedPreferences.getString(KEY_BUILD+token_id,null);
		// A build that is not exactly 13 characters is dropped to null, matching the 13 digits
		// getbuild produces.
		if(info.build!=null){
			if(info.build.length()!=13){
				SoftTokenAppCommon.Log("INT   : ReadToken: Got BUILD with invalid length");
				info.build=null;
			}
			else{
				SoftTokenAppCommon.Log("INT   : ReadToken: Got BUILD:%s",info.build);
			}
		}
		else{
			SoftTokenAppCommon.Log("INT   : ReadToken: no BUILD");
		}

		//if token is encrypted, ask app to decrypt it
		if( info.seed32obfuscated.contentEquals("SEED2")==true )
		{
			SoftTokenAppInterface stai=SoftTokenAppInterfaceAndroid.GetInstance();
			if(stai==null) {
				SoftTokenAppCommon.Log("INT   : ReadToken: E: appinterface null");
				return -1;
			} else {
				SoftTokenAppCommon.Log("INT   : ReadToken: E: unlocked");
				
				if( sharedPreferences.contains(KEY_SEED_HASH+token_id)==true )
				{
					//encrypted seed is stored under its hash
					stai.SecurityCreate();
					String hash=sharedPreferences.getString(KEY_SEED_HASH+token_id, "");
					info.seed32obfuscated=stai.SecurityGet( KEY_SEED_ENCRYPTED + "_" + hash );
				}
				else
				{
					//encrypted seed is stored under the token id
					info.seed32obfuscated=stai.SecurityGet( KEY_SEED_ENCRYPTED + token_id );
				}
			}
		}else
		{
			// Plain path: the Base32 text decodes to bytes, which become a string in the platform
			// charset and are cut to SeedLength characters.
			byte[] data = SoftTokenBase32.Base32Decode(info.seed32obfuscated);
			if( data.length == 0 )
			{
				SoftTokenAppCommon.Log("INT   : ReadToken: O: err: base32 decode empty");
				return -1;
			}
			info.seed32obfuscated = new String(data);
			info.seed32obfuscated = info.seed32obfuscated.substring(0, SeedLength);
		}
		
		// Checked after both paths, so an empty seed from the secure store or from decoding gives
		// -1.
		if( info.seed32obfuscated.length()==0 ) {
			SoftTokenAppCommon.Log("INT   : ReadToken: err: seed length() zero");
			return -1;
		}
		
		SoftTokenAppCommon.Log("INT   : ReadToken: OK");
		return 0;
	}

	/**
	 * Removes the token's entries through one editor and returns 0 only when commit reports
	 * success; a false commit or any exception gives -1. The Seed2 entry is removed under its
	 * token-id key only.
	 */
	@Override
	public int DeleteToken(int token_id)
	{
		try{
			SoftTokenAppCommon.Log("INT   : DeleteToken: begin:%d",token_id);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(KEY_DESC+token_id);
			editor.remove(KEY_SEED+token_id);
			editor.remove(KEY_SEED_ENCRYPTED+token_id);
			editor.remove(KEY_SEED_LENGTH+token_id);
			editor.remove(KEY_SEED_HASH+token_id);
			editor.remove(KEY_TOKEN_TYPE+token_id);
			editor.remove(KEY_DIGITS+token_id);
			editor.remove(KEY_PERIOD+token_id);
			editor.remove(KEY_COUNTER+token_id);
			editor.remove(KEY_ENROLURL+token_id);
			if( editor.commit() ) {
				SoftTokenAppCommon.Log("INT   : DeleteToken: end: OK");
				return 0;
			}
		}
		catch(Exception e)
		{
			SoftTokenAppCommon.Log("INT   : DeleteToken: EXCEPTION:%s",e.getMessage());
		}
		SoftTokenAppCommon.Log("INT   : DeleteToken: end: FAILED");
		return -1;
	}
	
	/**
	 * Computes the Luhn check digit of the first 14 digits; a 15-digit input has its last digit
	 * dropped first. Walking right to left, the rightmost digit is doubled, then every second one,
	 * and each product is reduced to its digit sum; e.g. a total of 43 gives 43%10=3 and check
	 * 10-3=7, while a total ending in 0 gives 0. A non-digit character makes Integer.parseInt
	 * throw.
	 */
	private int imei_calculate_check(String id_in){
		String id=id_in;
		if(id.length()==15) id=id.substring(0,id.length()-1);
		boolean d=true;
		int sum=0;
		for(int pos=id.length()-1;pos>=0  ;pos--){
			//Luhn algorithm: double every second digit, starting from the rightmost one
			int digit=Integer.parseInt(String.valueOf(id.charAt(pos)))*(d?2:1);
			d^=true;
			sum+=imei_sumToSingleDigit(digit);
		}
		int modulo=sum%10;
		return modulo>0?10-modulo:0;
	}
	/**
	 * Adds the decimal digits recursively, e.g. 16 gives 1+6=7 and 8 stays 8.
	 */
	private int imei_sumToSingleDigit(int number){
		if(number<10) return number;
		return imei_sumToSingleDigit(number/10)+(number%10);
	}


	/**
	 * Returns the IMEI brought to the length first seen on this install, so the id stays the same
	 * when the reported form switches between 14 and 15 digits.
	 */
	private String get_imei()
	{
		SoftTokenAppCommon.Log("INT   :geti: begin");
		
		//step 1: get imei
		String imei="";
		try{
			TelephonyManager telephonymanager	= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			imei								= telephonymanager.getDeviceId();
			// A null result and an exception both leave an empty string.
			if(imei == null) {
				imei="";
			}
		}catch(Exception e){
			imei="";
		}
		
	    //step 2: try to obtain cached length
		int gotlength=0;
		try
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
			// The length is written only once; later calls use that first value even if the
			// current IMEI length differs.
			if( sharedPreferences.contains(KEY_IMEI_LENGTH)==false ) {
				//write cache value (length of imei or 0)
				SharedPreferences.Editor editor 		= sharedPreferences.edit();
				editor.putInt(KEY_IMEI_LENGTH, imei.length());
				editor.commit();
				SoftTokenAppCommon.Log("INT   :geti: caching:%d",imei.length());
			}
			
			gotlength=PreferenceManager.getDefaultSharedPreferences(this.context).getInt(KEY_IMEI_LENGTH, 0);
			SoftTokenAppCommon.Log("INT   :geti: read cache:%d",gotlength);

			// A cached 0 means no IMEI was available on first run, so the IMEI part stays empty
			// from then on.
			if( gotlength==0 )											{return "";}						//not gsm
			// Cached 14: a 15-digit IMEI loses its last digit; other lengths are returned
			// unchanged.
			if( gotlength==14 ){
				if( imei.length()==14 )				{SoftTokenAppCommon.Log("INT   :geti: OK 14 14");    return imei;}
				if( imei.length()==15 )				{imei=imei.substring(0,imei.length()-1);
																	SoftTokenAppCommon.Log("INT   :geti: OK 14 15 -> %d",imei.length());}	//remove 15th digit
				SoftTokenAppCommon.Log("INT   :geti: Unexpected: 14 %d",imei.length());
				return imei;
			}
			// Cached 15: a 14-digit IMEI gets its Luhn digit appended, e.g. check 7 turns 14
			// digits into 15; lengths other than 14 or 15 are returned as they are.
			if( gotlength==15 ){
				if( imei.length()==14 )				{imei=imei + imei_calculate_check(imei);
																	SoftTokenAppCommon.Log("INT   :geti: OK 15 14 -> %d",imei.length());}	//append check digit
				else if( imei.length()!=15 )		{SoftTokenAppCommon.Log("INT   :geti: Unexpected: 15 %d",imei.length());
																	return imei;}
				SoftTokenAppCommon.Log("INT   :geti: OK 15 15");
				SoftTokenAppCommon.Log("INT   :geti: check1:"+imei.charAt(14));
				SoftTokenAppCommon.Log("INT   :geti: check2:"+imei_calculate_check(imei));
				return imei;
			}
		}catch( Exception e ){}
		
		return imei;
	
	}
	
	/**
	 * Returns false only in the upgrade case GetDeviceId also detects: token 0 has Desc and Seed,
	 * there is no install id and token 0 has no TokenType entry; every other combination returns
	 * true.
	 */
	@Override
	public boolean useGetKeyNew()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		SoftTokenAppCommon.Log("INT   : UGKN:");
		if( sharedPreferences.contains(KEY_INSTALLID)==true ) {
			//if "installid" setting exists then the new key is used
			SoftTokenAppCommon.Log("INT   : UGKN: GOT II RETURN TRUE");
			return true;
		} else
		{
			if( sharedPreferences.contains(KEY_DESC+0) && sharedPreferences.contains(KEY_SEED+0) )
			{
				//if token has token type then the new key is used
				if( sharedPreferences.contains(KEY_TOKEN_TYPE+0) )
				{
					SoftTokenAppCommon.Log("INT   : UGKN: NO II, GOT D/S, GOT TT: RETURN TRUE");
					return true;
				}else{
					SoftTokenAppCommon.Log("INT   : UGKN: NO II, GOT D/S, NO TT: RETURN FALSE");
					return false;
				}
			}else
			{
				//no "installid" and no "desc/seed": new install
				SoftTokenAppCommon.Log("INT   : UGKN: NO II, NO D/S: RETURN TRUE");
				return true;
			}
		}
	}
	
/**
 * Holds the last string getbuild returned.
 */
public String getbuild_last_return_value=null;
/**
 * When false, GetDeviceId leaves the build part out of the id.
 */
public boolean bGetKeyBuild=true;
/**
 * Optional 13-character mask over the generated build: '-' keeps the generated digit, any other
 * character replaces it.
 */
public String build;
/**
 * When set, replaces the generated digits entirely before the mask is applied.
 */
public String forcebuild;
public String SeedVersion;
/**
 * Last value computed by GetDeviceId.
 */
private int gdir=0;
/**
 * Builds a 13-character string from the last decimal digit of the length of each of 13 Build
 * fields, e.g. a BRAND of length 6 gives '6' and a length of 12 gives '2'.
 */
public String getbuild(){

	String g="";

	g+=Build.BOARD.length()%10;

	g+=Build.BRAND.length()%10;

	g+=Build.CPU_ABI.length()%10;
	g+=Build.DEVICE.length()%10;
	g+=Build.DISPLAY.length()%10;

	g+=Build.HOST.length()%10;
	g+=Build.ID.length()%10;
	g+=Build.MANUFACTURER.length()%10;
	g+=Build.MODEL.length()%10;
	g+=Build.PRODUCT.length()%10;
	g+=Build.TAGS.length()%10;
	g+=Build.TYPE.length()%10;
	g+=Build.USER.length()%10;


	if( forcebuild!=null )
		g=forcebuild;
	SoftTokenAppCommon.Log("INT   : getbuild: generated build: %s",g);
	
	// The mask is read position by position over 13 characters, e.g. build "9------------" over
	// generated "4371..." gives "9371...".
	if( build!=null ){
		SoftTokenAppCommon.Log("INT   : getbuild: debug build: %s     ",build);
		String s="";		
		for(int x=0;x<13;x++)
			if( build.charAt(x)=='-' )
				s+=g.charAt(x);
			else
				s+=build.charAt(x);
				
		SoftTokenAppCommon.Log("INT   : getbuild: build updated to:%s",s);
		g=s;
	}

	getbuild_last_return_value=g;
	return g;
}

/**
 * Chooses the scheme from stored state: an existing install id or a fresh install uses the new
 * fold, while token 0 data without an install id goes through GetDeviceIdOld.
 */
@Override
public int GetDeviceId()
{
	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	boolean newk;
	if( sharedPreferences.contains(KEY_INSTALLID)==true ) {
			newk=true;
			SoftTokenAppCommon.Log("INT   : got ii, nk");
	} else if( sharedPreferences.contains(KEY_DESC+0)==true && sharedPreferences.contains(KEY_SEED+0)==true ) {
			newk=false;
			SoftTokenAppCommon.Log("INT   : upgrade");
			//will continue with upgrade process
	} else{
		newk=true;
		SoftTokenAppCommon.Log("INT   : new 6.2");
		//new install: create a random install id
		SecureRandom sr=new SecureRandom();
			// Ten random bytes, Base32-encoded, become the install id that stays in preferences
			// and feeds every later new-scheme id.
			byte[] seed=sr.generateSeed(10);
			String id=SoftTokenBase32.Base32Encode(seed);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(KEY_INSTALLID, id);
			editor.commit();
			// Reloaded so the install id just committed is read below.
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
			}
		
		if( newk==false ) {
			SoftTokenAppCommon.Log("INT   : gdi: old");
			gdir=GetDeviceIdOld();
			return gdir;
		}
		
		SoftTokenAppCommon.Log("INT   : gdi: new");
		String imei				=get_imei();
		String android_id		= Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(android_id==null) android_id="";
		String ii				= sharedPreferences.getString(KEY_INSTALLID, "");
		String build			="";
		if(bGetKeyBuild) build	=getbuild();
		else SoftTokenAppCommon.Log("INT   : gdi: gk no build");
		// Changing any part or the order of the parts changes the resulting id.
		String id				=imei + android_id + ii + build;

		//fold the characters of the id into an int
		int id_int=0;
			
		SoftTokenAppCommon.Log("INT   : gdi: id:%s",id);

		// Each character is shifted left by 0, 4, ..., 28 bits in a cycle of 8, ORed in at
		// positions divisible by 7 and XORed elsewhere; e.g. "AB" gives 65, then 65 ^ (66<<4 =
		// 1056) = 1121.
		for(int x=0;x<id.length();x++){
			int ch=id.charAt(x);
			if(x%7==0) {
				id_int|=(ch)<<((x%8)*4);
			} else{
				id_int^=(ch)<<((x%8)*4);
			}
			
		}
		// Negative folds are negated, e.g. -1121 becomes 1121.
		if(id_int<0)id_int*=-1;
		
		SoftTokenAppCommon.Log("INT   : gdi: returing:%d",id_int);

		gdir=id_int;
		return id_int;
	}
	
	
	/**
	 * Applies the same fold to ANDROID_ID alone, without the sign step, so the result can be
	 * negative.
	 */
	public int GetDeviceIdOld()
	{
		String android_id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		int i = 0;
		int id_int = 0;
		
		SoftTokenAppCommon.Log("INT   : gdi: id:%s",android_id);

		for(i = 0; i < android_id.length(); i++)
		{
			char c = android_id.charAt(i);
			if ( i % 7 == 0 ) {
				id_int |= c << 4 * ( i % 8 );
			} else {
				id_int ^= c << 4 * ( i % 8 );
			}
		}
		SoftTokenAppCommon.Log("INT   : gdi: returing:%d",id_int);
		return id_int;
	}

	
	//returns all k-element combinations of the indexes 0..n-1
	private int [][] getCombinations(int k, int n) {
		// Combinations come out in lexicographic order into an array sized by get_nCr, e.g. k=2,
		// n=13 gives 78 rows from [0,1] to [11,12].
		int[] indexes = new int[k];
		int[][] combinations = new int[get_nCr(n, k)][k];

// Initialize indexes to prepare for generation of first combination, 0,1,2,...
		for (int r = 0; r < k; r++) {
			indexes[r] = r;
		}

		int trav = 0;

		do {
// Reset indexes that ran past their maximum position
			for (int i = 1; i < k; i++) {
				if (indexes[i] >= n - (k - 1 - i)) { // Update next index
					indexes[i] = indexes[i - 1] + 1;
				}
			}

// Stop once an index has run past n
			boolean end = false;
			for (int i = 0; i < k; i++) {
				if (indexes[i] >= n) {
					end = true;
					break;
				}
			}
			if (end) break;

// Store another combination
			combinations[trav] = indexes.clone();
			++trav;

			indexes[k - 1]++; // Advance the last index
//and the rest as needed to maintain order
			for (int i = k - 1; i >= 1; i--) {
				if (indexes[i] >= n - (k - 1 - i)) { // Update next index
					indexes[i - 1]++;
				}
			}
		} while (true);
		return combinations;
	}

	/**
	 * Multiplies n*(n-1)*...*(r+1) and divides by (n-r)!, e.g. n=13, r=3 gives 1037836800/3628800
	 * = 286; products are kept in long.
	 */
	private	int	 get_nCr	(int	n, int r)	{
		long	 n_minus_r_factorial = 1;
		long	 n_over_r_factorial = 1;

		int i	= 0;

		if  (r > n) {
			throw new	ArithmeticException("r is greater then n");
		}

		for (i = n; i >= r+1; i--) {
			n_over_r_factorial *= i;
		}
		for (i = 2; i <= n-r; i++) {
			n_minus_r_factorial *= i;
		}

		return   (int)( n_over_r_factorial/n_minus_r_factorial)   ;
	}

	/**
	 * Search state for buildnext: buildc holds the position sets for the current k, buildk how
	 * many digits are changed, buildci the current set and buildi the value tried in it.
	 */
	public int[][] buildc;public int buildk=0,buildci=0,buildi=0;
	/**
	 * True once buildnext has tried every variant and stored BR.
	 */
	public boolean buildAlreadyRun()
	{
		if(PreferenceManager.getDefaultSharedPreferences(this.context).contains(KEY_BR))
			return true;
		return false;
	}
	/**
	 * Restarts the search at one changed digit, the first position set and value 0.
	 */
	public void buildinit()
	{
		SoftTokenAppCommon.Log("INT   : Initializing BR...");
		buildk		=1;
		buildci		=0;
		buildi		=0;
	}
	/**
	 * Returns the next variant of id with some of its last 13 characters replaced, moving the
	 * search one step per call; id needs at least 13 characters. For k=1, 2 and 3 it tries every
	 * set of k positions with every k-digit value, 130 + 7800 + 286000 candidates in all, then
	 * stores BR=1 and returns null.
	 */
	public String buildnext(String id)
	{
		String ret=null;
		if(buildk<4){

                                         // Position sets are recomputed only when a new k starts.
                                         if(buildci==0){
                                                 buildc=getCombinations(buildk,13);
                                                 SoftTokenAppCommon.Log("BR: k:"+buildk+" ("+buildc.length+" combinations)");
                                         }

                                         if(buildi==0){
                                                 String l="BR:   c:"+buildci+" [";
                                                 for(int x2=0;x2<buildk;x2++){
                                                         l+=buildc[buildci][x2]+", ";
                                                 }
                                                 SoftTokenAppCommon.Log(l+"]\n");
                                         }

                                                         //iterate over digits
                                                         String digits=String.format("%0"+Integer.toString(buildk)+"d",buildi);
                                                         StringBuilder id2=new StringBuilder(id);
                                                         for(int y=0;y<buildc[buildci].length;y++){
                                                                 // Position y of the set gets digit y of the
                                                                 // zero-padded value, e.g. k=2, set [0,5] and
                                                                 // buildi=7 give "07", putting '0' at offset 0 and
                                                                 // '7' at offset 5 of the last 13 characters.
                                                                 id2.setCharAt(id.length()-13+buildc[buildci][y], digits.charAt(y));

                                                         }
                                                         id=id2.toString();

                                                         SoftTokenAppCommon.Log("BR:    i: "+digits+" id:"+id);

                                                 // After 10^k values the search moves to the next
                                                 // set, and after the last set k goes up by one.
                                                 if(++buildi>=Math.pow(10,buildk)){
                                                         buildi=0;
                                                         if(++buildci>=buildc.length){
                                                                 buildci=0;
                                                                 buildk++;
                                                         }
                                                 }

						ret=id;
		}else{
			SoftTokenAppCommon.Log("INT   :BR:    unsuccessful");
			// Stored so buildAlreadyRun reports the search as finished.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
			editor.putInt(KEY_BR,1);
			editor.commit();
		}

		return ret;
	}
	
	}
