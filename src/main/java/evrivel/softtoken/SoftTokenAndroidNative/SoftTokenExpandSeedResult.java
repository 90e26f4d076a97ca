/*
 * Holds a seed string and integer suffix, reset to empty and zero.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

class SoftTokenExpandSeedResult{
	public String seed;
	public int suffix;
	public void SetDefaultValues(){
		this.seed="";
		this.suffix=0;
	}
}
