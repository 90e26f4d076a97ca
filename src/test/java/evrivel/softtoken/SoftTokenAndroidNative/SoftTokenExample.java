/*
 * Builds the app interface and the storage on Robolectric's application, prints the parse result,
 * and, only when it is "OK", the parsed fields and expanded seed; the device id is printed in
 * every case.
 */
package evrivel.softtoken.SoftTokenAndroidNative;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The library's caller: enrols the token of the otpauth URL given as -Durl=... and prints what came back.
@RunWith(RobolectricTestRunner.class)
public class SoftTokenExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // Constructing the interface makes it the instance GetInstance returns.
        SoftTokenAppInterfaceAndroid app = new SoftTokenAppInterfaceAndroid(context, new SoftTokenCommon());
        SoftTokenCommonInterfaceAndroid storage = new SoftTokenCommonInterfaceAndroid(context);

        SoftTokenInfo info = new SoftTokenInfo();
        // Without -Durl, a fixed sample TOTP URL is parsed.
        String result = info.ParseAuthURL(System.getProperty("url", "otpauth://totp/alice?secret=JBFHX9CSUMMI2IFV"));
        System.out.println("ParseAuthURL: " + result);
        if (result.equals("OK")) {
            System.out.println("description: " + info.GetCurrentDescription() + ", period: " + info.period + ", digits: " + info.digits + ", flags: " + info.flags);
            SoftTokenExpandSeedResult expanded = new SoftTokenExpandSeedResult();
            app.ExpandSeed(info, expanded);
            System.out.println("expanded seed: " + expanded.seed + ", suffix: " + expanded.suffix);
        }
        System.out.println("device id: " + storage.GetDeviceId());
    }
}
