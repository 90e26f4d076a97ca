package evrivel.softtoken.SoftTokenAndroidNative;

//access to token storage and the device key, implemented per platform
abstract class SoftTokenCommonInterface
{
	public abstract int ReadToken(int token_id, SoftTokenInfo info);

	public abstract int DeleteToken(int token_id);

	public abstract boolean useGetKeyNew();

	public abstract int GetDeviceId();
}
