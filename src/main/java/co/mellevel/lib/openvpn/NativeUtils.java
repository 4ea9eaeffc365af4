package co.mellevel.lib.openvpn;

import android.os.Build;

/**
 * The ABI the app's native code was built for; the OpenVPN binary must match it. The app ships
 * no native library of its own, so this is the device's primary ABI.
 */
public class NativeUtils {
    public static String getNativeAPI() {
        return Build.SUPPORTED_ABIS[0];
    }
}
