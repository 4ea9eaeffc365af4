/*
 * Finds or installs the OpenVPN executable that matches the device ABI in the app cache directory,
 * and builds the command line that runs it against client.conf in that same directory.
 * buildCommand calls findOpenVpnBinary, which reuses an executable file already in the cache or
 * calls extractBinary to copy it out of the assets. The intent action strings are built from
 * VpnAppUtils.buildPrefKey with a fixed suffix.
 */
package co.mellevel.lib.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import co.mellevel.lib.openvpn.NativeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class OpenVpnFiles {
    public static String getActivateAction(Context context) {
        return VpnAppUtils.buildPrefKey(context, "openvpn_activate");
    }

    public static String getBindServiceAction(Context context) {
        return VpnAppUtils.buildPrefKey(context, "openvpn_bind_service");
    }

    public static String getBroadcastStatusAction(Context context) {
        return VpnAppUtils.buildPrefKey(context, "openvpn_broadcast_status");
    }

    /**
     * buildCommand passes this path to --config, so the client config has to be written here
     * before the process starts.
     */
    public static String getConfigPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
    }

    public static String getTimerTaskAction(Context context) {
        return VpnAppUtils.buildPrefKey(context, "timer_task");
    }

    public static String getReplaceValidServerAction(Context context) {
        return VpnAppUtils.buildPrefKey(context, "replace_valid_server");
    }

    /**
     * The prefix names both the asset and the extracted file: "pie_openvpn" on API 16 and above,
     * "nopie_openvpn" below that.
     */
    private static String getBinaryPrefix() {
        if (Build.VERSION.SDK_INT >= 16) {
            return "pie_openvpn";
        }

        return "nopie_openvpn";
    }

    /**
     * Build.SUPPORTED_ABIS exists only from API 21; findOpenVpnBinary checks SDK_INT >= 21 before
     * calling this.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    /**
     * Returns null when no binary could be found or extracted; otherwise three entries, for
     * example [".../cache/c_pie_openvpn.arm64-v8a", "--config", ".../cache/client.conf"].
     */
    public static String[] buildCommand(Context context) {
        Vector<String> command;
        String binPath = findOpenVpnBinary(context);
        if (binPath == null) {
            return null;
        }

        command = new Vector<>();
        command.add(binPath);

        command.add("--config");
        command.add(getConfigPath(context));

        return command.toArray(new String[command.size()]);
    }

    private static String findOpenVpnBinary(Context context) {
        String[] abis = null;
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            abis = getSupportedAbis();
        } else {
            abis = new String[]{
                    android.os.Build.CPU_ABI,
                    android.os.Build.CPU_ABI2
            };
        }

        String nativeAPI = NativeUtils.getNativeAPI();
        // If the native ABI differs from the device's first ABI, it becomes the only ABI tried.
        if (!nativeAPI.equals(abis[0])) {
            abis = new String[]{nativeAPI};
        }

        for (String abi : abis) {
            File vpnExecutable = new File(context.getCacheDir(), "c_" + getBinaryPrefix() + "." + abi);

            // A missing file, or one without the execute bit, is extracted again; if extraction
            // fails, the next ABI is tried.
            if (!vpnExecutable.exists() || !vpnExecutable.canExecute()) {
                if (!extractBinary(context, abi, vpnExecutable)) {
                    continue;
                }
            }

            return vpnExecutable.getPath();
        }

        return null;
    }

    /**
     * Copies the asset prefix + "." + abi to the target in 4 KB chunks and returns the
     * setExecutable result; any IOException, including a missing asset, gives false.
     */
    private static boolean extractBinary(Context context, String abi, File filename) {
        try (InputStream is = context.getAssets().open(getBinaryPrefix() + "." + abi);
             FileOutputStream out = new FileOutputStream(filename)) {
            final byte buf[] = new byte[4096];
            int c = is.read(buf);

            while (c > 0) {
                out.write(buf, 0, c);
                c = is.read(buf);
            }

            // Closes the stream before the permission change; the later close from
            // try-with-resources then does nothing.
            out.close();

            return filename.setExecutable(true);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Changes the array in place and returns it, for example "c_pie_openvpn.x86" becomes
     * "c_nopie_openvpn.x86".
     */
    public static String[] toNoPie(String[] command) {
        command[0] = command[0].replace("pie_openvpn", "nopie_openvpn");
        return command;
    }
}
