/*
 * Static helpers for a VPN library. They cache server lists in the app's files directory, either
 * encrypted with the Base64 SHA-1 of the app's signing certificate or as plain lists, and record
 * the format used in a per-cache flag in the "vpn_prefs" preferences so the matching loader reads
 * the file back. They also keep per-protocol lists of area keys, read manifest meta-data, sign API
 * requests and build their headers, and create or store local account credentials. Server
 * activation and bucketed traffic reporting through the stats agent are handled here as well.
 */
package co.mellevel.lib.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.api.ServerApi;
import co.mellevel.lib.stat.ConnEntity;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.util.AppInfoUtils;
import co.mellevel.lib.stat.util.StatLogger;
import co.mellevel.lib.vpnsdk.R;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.services.common.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnAppUtils {
    /**
     * Lowercase hex alphabet used by bytesToHex and generateRandomToken; its length of 16 is also
     * the number base of the random token.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
    /**
     * Cache from country code to display name; null until the first getCountryName call fills it,
     * and never rebuilt after that.
     */
    private static Map<String, String> countryNames;

    /**
     * An unknown code is returned unchanged. Names are rendered in the default locale in force
     * when the cache was built, so a later locale change is not reflected.
     */
    public static String getCountryName(String country) {
        if (countryNames == null) {
            countryNames = buildCountryNames();
        }
        String name = countryNames.get(country);
        return name != null ? name : country;

    }

    /**
     * Locales that share a country code overwrite one another's entry, which is harmless because
     * every entry is rendered in the same default display locale.
     */
    private static Map<String, String> buildCountryNames() {
        Map<String, String> names = new HashMap<String, String>();
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            String countryCode = locale.getCountry();
            if (countryCode == null) {
                continue;
            }
            // Language-only locales have an empty country and are skipped, so "" never becomes a
            // key.
            if (countryCode.length() == 0) {
                continue;
            }
            names.put(countryCode, locale.getDisplayCountry());
        }
        return names;
    }

    /**
     * An empty list deletes the cache file and leaves the encryption flag as it is.
     */
    public static void saveValidIpsecServers(Context context, List<VpnServer> validServers) {
        String filepath = VpnAppUtils.getStoragePath(context, "server_valid_cached_ipsec.ser");
        if (validServers.isEmpty()) {
            File date = new File(filepath);
            if (date.exists()) {
                date.delete();
            }
        } else {
            // The stored flag defaults to true. Once it is false, encryption is turned back on
            // only when CommonUtils.isRooted is true or the remote config marks it mandatory. The flag is
            // written only after the file, and the load methods use it to pick the matching
            // reader.
            boolean encrypt = VpnAppUtils.getPrefs(context).getBoolean("valid_ipsec_server_encryption", true);
            if (!encrypt) {
                JSONObject remoteConfig = EncryptionConfig.load(context);
                encrypt = CommonUtils.isRooted(context) || (remoteConfig != null && remoteConfig.optBoolean("valid_ipsec_server_mandatory", false));
            }

            if (encrypt) {
                FileIo.writeListEncrypted(filepath, validServers, getSigningCertSha1(context));
            } else {
                FileIo.writeList(filepath, validServers);
            }
            getPrefs(context).edit().putBoolean("valid_ipsec_server_encryption", encrypt).apply();
        }
    }

    /**
     * Joins the internal files directory and the name, for example files dir + "/" +
     * "backup_servers.ser"; nothing is created on disk.
     */
    public static String getStoragePath(Context context, String dataName) {
        return context.getFilesDir().getAbsolutePath() + File.separator + dataName;
    }

    public static long getLongPref(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    /**
     * Every pref helper in this class reads and writes this one private preferences file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
    }

    public static String getStringPref(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    /**
     * Only called on API 28 and later, where signingInfo is available.
     */
    private static String getSigningCertSha1Api28(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            // get signatures
            final Signature[] sigs;
            // With several signers the current APK signers are hashed; with a single signer the
            // rotation history is used, and the loop returns on its first entry.
            if (packageInfo.signingInfo.hasMultipleSigners()) {
                sigs = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                sigs = packageInfo.signingInfo.getSigningCertificateHistory();
            }

            for (Signature sig : sigs) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA-1");
                md.update(sig.toByteArray());
                // A SHA-1 digest is 20 bytes, which Base64.DEFAULT encodes as 28 characters plus a
                // newline; the trim removes the newline.
                String hex = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                if (!TextUtils.isEmpty(hex)) {
                    return hex.trim();
                }
            }
        } catch (Throwable e) {
            // Any failure, such as an unknown package or a missing digest, is logged and the
            // method falls through to return null.
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * A stored name is returned unchanged; only the first call with no stored name generates and
     * saves a token. activateUser may replace the stored value later.
     */
    public static String getOrCreateUserName(Context context) {
        String userName = VpnPrefs.getVpnAccount(context);
        if (TextUtils.isEmpty(userName)) {
            userName = generateRandomToken();
            VpnPrefs.setVpnAccount(context, userName);
        }
        return userName;
    }

    /**
     * Same lazy rule as getOrCreateUserName, applied to the stored password.
     */
    public static String getOrCreateUserPasswd(Context context) {
        String userPasswd = VpnPrefs.getVpnPassword(context);
        if (TextUtils.isEmpty(userPasswd)) {
            userPasswd = generateRandomToken();
            VpnPrefs.setVpnPassword(context, userPasswd);
        }
        return userPasswd;
    }

    public static boolean isRemainQueryEnabled(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Defaults to true when the key is absent. If the application has no meta-data bundle,
            // the resulting exception is caught and true is returned.
            return appInfo.metaData.getBoolean("query_remain", true);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return true;
    }


    /**
     * The remote list of user groups takes priority. A case-insensitive match on the stored user
     * group disables the feature whatever the manifest says.
     */
    public static boolean isStrongSwanEnabled(Context context) {
        JSONObject disableObj = AssetUtils.getConfig("disable_strongswan_config");
        if (disableObj != null) {
            JSONArray userGroups = disableObj.optJSONArray("user_groups");
            if (userGroups != null) {
                String userGroup = VpnPrefs.getUserGroup(context);
                for (int index = 0; index < userGroups.length(); index++) {
                    String userGroupInCloud = userGroups.optString(index);
                    // Empty entries are skipped. A null stored group never matches, because
                    // equalsIgnoreCase(null) is false.
                    if (!TextUtils.isEmpty(userGroupInCloud) && userGroupInCloud.equalsIgnoreCase(userGroup)) {
                        return false;
                    }
                }
            }
        }

        // Without a match, the result comes from the manifest "strongswan" flag and is false when
        // the flag is absent or cannot be read.
        boolean enabled = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            enabled = appInfo.metaData.getBoolean("strongswan", false);
        } catch (Throwable ignored) {
        }
        return enabled;
    }

    /**
     * A package "pkg" and key "token" give "pkg.vpnsdk.token"; a null context gives
     * ".vpnsdk.token".
     */
    static String buildPrefKey(Context ctx, String key) {
        return (ctx == null ? "" : ctx.getPackageName()) + ".vpnsdk." + key;
    }

    /**
     * Returns servers grouped by serverKey, with each group ordered by load from highest to
     * lowest. A missing or unreadable file yields an empty map.
     */
    public static Map<String, List<VpnServer>> loadBackupServers(Context context) {
        String filepath = VpnAppUtils.getStoragePath(context, "backup_servers.ser");
        List<VpnServer> backupServers;
        String remoteKey = null;
        JSONObject remoteConfig = EncryptionConfig.load(context);
        // The pref key name goes to the encrypted reader only when CommonUtils.isRooted is false
        // and a remote config exists that does not make encryption mandatory; otherwise null is
        // passed.
        if (!CommonUtils.isRooted(context) && remoteConfig != null && !remoteConfig.optBoolean("backup_server_mandatory", false)) {
            remoteKey = "backup_server_encryption";
        }
        // The flag written by saveBackupServers selects the reader. When the flag was never
        // written, the default of true assumes an encrypted file.
        if (getPrefs(context).getBoolean("backup_server_encryption", true)) {
            backupServers = FileIo.readListEncrypted(context, filepath, getSigningCertSha1(context), remoteKey);
        } else {
            backupServers = FileIo.readList(filepath);
        }

        if (backupServers == null) {
            backupServers = new ArrayList<>();
        }

        // Group servers by area key
        Map<String, List<VpnServer>> result = new HashMap<>();
        if (backupServers.isEmpty()) {
            return result;
        }
        // Each server is appended to the group for its flag:area:type key, so groups keep the
        // file's order until the sort below.
        for (VpnServer server : backupServers) {
            String key = serverKey(server);
            if (!result.containsKey(key)) {
                result.put(key, new ArrayList<VpnServer>());
            }
            result.get(key).add(server);
        }
        // Orders by descending load: loads 3, 7 and 5 become 7, 5 and 3. Equal loads compare as 0,
        // and Collections.sort is stable, so those servers keep their file order.
        Comparator<VpnServer> comparator = new Comparator<VpnServer>() {
            @Override
            public int compare(VpnServer fById, VpnServer sById) {
                if (fById.load > sById.load)
                    return -1; // Neu return -1 thi first se o truoc, return 1 thi second se o truoc
                else if (fById.load < sById.load)
                    return 1; // Neu return 1 thi second se o truoc
                else
                    return 0;
            }
        };
        // Sort
        for (List<VpnServer> serverList : result.values()) {
            Collections.sort(serverList, comparator);
        }
        return result;
    }

    /**
     * Reads the area keys for the protocol currently set on VpnAgent. The IPsec file is used only
     * when that protocol equals "ipsec"; every other value uses the general file.
     */
    public static List<String> loadServerAreas(Context context) {
        List<String> areas = new ArrayList<>();
        try {
            String filePath;
            if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ipsec")) {
                filePath = VpnAppUtils.getStoragePath(context, "server_areas_ipsec.json");
            } else {
                filePath = VpnAppUtils.getStoragePath(context, "server_areas.json");
            }
            // A missing file returns an empty list without raising an error.
            if (!new File(filePath).exists()) {
                return areas;
            }

            String content = FileIo.readText(filePath, "UTF-8");
            JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                String key = jsonArray.getString(i);
                // A key that contains none of the VIP, CUSTOM or FREE type strings gets ":" plus
                // the FREE type appended, so "flag:area" reads as a free area.
                if (!key.contains(ServerType.VIP.type) && !key.contains(ServerType.CUSTOM.type) && !key.contains(ServerType.FREE.type)) {
                    key += ":" + ServerType.FREE.type;
                }
                areas.add(key);
            }
        } catch (Throwable e) {
        }
        // Any parse or read error is swallowed, and the entries added before it are still
        // returned, so a malformed file can yield a partial list.
        return areas;
    }

    /**
     * Loads the cached valid servers in the format recorded by saveValidServers, then copies
     * connection scores from the stats database onto servers whose host matches.
     */
    public static List<VpnServer> loadValidServers(Context context) {
        String filepath = VpnAppUtils.getStoragePath(context, "server_valid_cached.ser");
        String remoteKey = null;
        JSONObject remoteConfig = EncryptionConfig.load(context);
        // The pref key name is passed to the encrypted reader only when CommonUtils.isRooted is false and
        // a remote config exists that does not make encryption mandatory; otherwise null is
        // passed.
        if (!CommonUtils.isRooted(context) && remoteConfig != null && !remoteConfig.optBoolean("valid_server_mandatory", false)) {
            remoteKey = "valid_server_encryption";
        }
        List<VpnServer> validServers;
        if (getPrefs(context).getBoolean("valid_server_encryption", true)) {
            validServers = FileIo.readListEncrypted(context, filepath, getSigningCertSha1(context), remoteKey);
        } else {
            validServers = FileIo.readList(filepath);
        }
        // A null or empty result deletes the file so that the next load does not hit the same bad
        // data. A fresh empty list is then returned, which skips the score merge.
        if (validServers == null || validServers.isEmpty()) {
            File data = new File(filepath);
            if (data.exists()) {
                data.delete();
            }

            validServers = new ArrayList<>();
            return validServers;
        }

        // A missing database or a failing query leaves the servers with the scoreRecord values
        // they were loaded with.
        StatRoomDatabase db = StatRoomDatabase.getInstance(context);
        if (db != null) {
            List<ConnEntity> connList = null;
            try {
                connList = db.connDao().getAll();
            } catch (Exception ignored) {
            }
            if (connList != null && !connList.isEmpty()) {
                // For each stored connection only the first server with an equal host is updated.
                // If several entries share an IP, the last one read sets the score.
                for (ConnEntity stat : connList) {
                    for (VpnServer serverItem : validServers) {
                        if (TextUtils.equals(stat.serverIp, serverItem.host)) {
                            serverItem.scoreRecord = stat.score;
                            break;
                        }
                    }
                }
            }
        }
        return validServers;
    }

    /**
     * Same reader choice and delete-on-empty rule as loadValidServers, using the IPsec file and
     * flag, but with no score merge.
     */
    public static List<VpnServer> loadValidIpsecServers(Context context) {
        String filepath = VpnAppUtils.getStoragePath(context, "server_valid_cached_ipsec.ser");
        String remoteKey = null;
        JSONObject remoteConfig = EncryptionConfig.load(context);
        if (!CommonUtils.isRooted(context) && remoteConfig != null && !remoteConfig.optBoolean("valid_ipsec_server_mandatory", false)) {
            remoteKey = "valid_ipsec_server_encryption";
        }
        List<VpnServer> validServers;
        if (getPrefs(context).getBoolean("valid_ipsec_server_encryption", true)) {
            validServers = FileIo.readListEncrypted(context, filepath, getSigningCertSha1(context), remoteKey);
        } else {
            validServers = FileIo.readList(filepath);
        }
        if (validServers == null || validServers.isEmpty()) {
            File date = new File(filepath);
            if (date.exists()) {
                date.delete();
            }

            validServers = new ArrayList<>();
        }
        return validServers;
    }

    /**
     * Writes every server held in VpnCache.serversByGroup to the backup file that
     * loadBackupServers reads and regroups.
     */
    public static void saveBackupServers(Context context) {
        List<VpnServer> allServers = new ArrayList<>();
        // Servers are flattened in the map's iteration order. loadBackupServers regroups and
        // re-sorts them, so that order does not matter.
        for (List<VpnServer> serverList : VpnCache.serversByGroup.values()) {
            allServers.addAll(serverList);
        }

        String filepath = VpnAppUtils.getStoragePath(context, "backup_servers.ser");
        // With no servers cached, the file is deleted and the encryption flag is not touched.
        if (allServers.isEmpty()) {
            File date = new File(filepath);
            if (date.exists()) {
                date.delete();
            }
        } else {
            // The same encryption rule as the valid-server caches, with the backup keys. The flag
            // is saved after the write so the next load uses the matching reader.
            boolean encrypt = VpnAppUtils.getPrefs(context).getBoolean("backup_server_encryption", true);
            if (!encrypt) {
                JSONObject remoteConfig = EncryptionConfig.load(context);
                encrypt = CommonUtils.isRooted(context) || (remoteConfig != null && remoteConfig.optBoolean("backup_server_mandatory", false));
            }

            if (encrypt) {
                FileIo.writeListEncrypted(filepath, allServers, getSigningCertSha1(context));
            } else {
                FileIo.writeList(filepath, allServers);
            }
            getPrefs(context).edit().putBoolean("backup_server_encryption", encrypt).apply();
        }
    }

    public static void putStringPref(Context context, String key, String value) {
        // apply() writes asynchronously. The in-memory preferences already show the new value to
        // the next getPrefs read.
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Returns null when the entry is absent, the meta-data bundle is missing, or the lookup fails.
     */
    public static String getExternalPlugins(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("external_plugins");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns 0 both when the entry is absent and on any failure, so a stored value of 0 cannot be
     * told apart from a missing one.
     */
    public static int getMetaInt(Context context, String name) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int value = appInfo.metaData.getInt(name);
            if (value != 0) {
                return value;
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return 0;
    }

    /**
     * Pre-API 28 path, chosen by getSigningCertSha1. It hashes the legacy signatures array and
     * returns the first non-empty encoding.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private static String getSigningCertSha1Legacy(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature sig : packageInfo.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA-1");
                md.update(sig.toByteArray());
                String hex = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                if (!TextUtils.isEmpty(hex)) {
                    return hex.trim();
                }
            }
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * A missing "app_type" key gives 0 from getInt. Only an exception, such as a null meta-data
     * bundle, gives -1.
     */
    public static int getAppType(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getInt("app_type");
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Accepts null. Close failures are printed and not rethrown, so this can run in finally
     * blocks.
     */
    public static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Reads the whole asset into memory in 1 KB chunks, decrypts it with FileCipher using the
     * given key, and decodes the result as UTF-8.
     */
    public static String readAssetDecrypted(Context context, String path, String key) {
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            int count;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((count = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            bytes.flush();
            byte[] source = bytes.toByteArray();
            bytes.close();
            // A null result from the cipher yields null rather than an empty string.
            byte[] result = FileCipher.decrypt(context, source, key, null);
            if (result != null) {
                return new String(result, "UTF-8");
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any read, decrypt or decoding failure returns null; the finally block still closes
            // the stream.
            return null;
        } finally {
            if (is != null) {
                VpnAppUtils.closeQuietly(is);
            }
        }
    }

    /**
     * Same save rule as saveValidIpsecServers, with its own file and its own
     * "valid_server_encryption" flag, so the two caches can end up in different formats.
     */
    public static void saveValidServers(Context context, List<VpnServer> validServers) {
        String filepath = VpnAppUtils.getStoragePath(context, "server_valid_cached.ser");
        if (validServers.isEmpty()) {
            File date = new File(filepath);
            if (date.exists()) {
                date.delete();
            }
        } else {
            // The flag defaults to true. Once it is false, encryption returns only if
            // CommonUtils.isRooted is true or the remote config sets "valid_server_mandatory".
            boolean encrypt = VpnAppUtils.getPrefs(context).getBoolean("valid_server_encryption", true);
            if (!encrypt) {
                JSONObject remoteConfig = EncryptionConfig.load(context);
                encrypt = CommonUtils.isRooted(context) || (remoteConfig != null && remoteConfig.optBoolean("valid_server_mandatory", false));
            }

            if (encrypt) {
                FileIo.writeListEncrypted(filepath, validServers, getSigningCertSha1(context));
            } else {
                FileIo.writeList(filepath, validServers);
            }
            getPrefs(context).edit().putBoolean("valid_server_encryption", encrypt).apply();
        }
    }

    public static String getStringPrefOrDefault(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    /**
     * The same value is the key for every encrypted cache in this class and the "apk_sign" part of
     * computeRequestSign. It is null when reading the signature fails.
     */
    public static String getSigningCertSha1(Context context) {
        // API 28 is the level that added signingInfo and GET_SIGNING_CERTIFICATES.
        if (Build.VERSION.SDK_INT >= 28) {
            return getSigningCertSha1Api28(context);
        } else {
            return getSigningCertSha1Legacy(context);
        }
    }

    /**
     * Key format "flag:area:type". It groups backup servers and fills the area files, and
     * loadServerAreas checks saved keys for the type string.
     */
    public static String serverKey(VpnServer server) {
        return server.flag + ":" + server.area + ":" + server.serverType.type;
    }

    /**
     * Builds one set of area keys for protocol "ov" and one for "ipsec". Servers with any other
     * protocol are left out, and the sets remove duplicate keys.
     */
    public static void saveServerAreas(Context context, List<VpnServer> oriServers) {
        Set<String> ovcAreas = new HashSet<>();
        Set<String> ipsecAreas = new HashSet<>();

        for (VpnServer server : oriServers) {
            if (TextUtils.equals(server.protocol, "ov")) {
                ovcAreas.add(VpnAppUtils.serverKey(server));
            } else if (TextUtils.equals(server.protocol, "ipsec")) {
                ipsecAreas.add(VpnAppUtils.serverKey(server));
            }
        }
        // Both files are rewritten on every call, as "[]" when a set is empty. Element order
        // follows HashSet iteration and is not fixed. A failure on the first write skips the
        // second.
        try {
            JSONArray jsonArray = new JSONArray(ovcAreas);
            FileIo.writeText(VpnAppUtils.getStoragePath(context, "server_areas.json"), jsonArray.toString(), "UTF-8");

            JSONArray ipsecJsonArray = new JSONArray(ipsecAreas);
            FileIo.writeText(VpnAppUtils.getStoragePath(context, "server_areas_ipsec.json"), ipsecJsonArray.toString(), "UTF-8");
        } catch (Throwable ignored) {
        }
    }

    /**
     * An empty string counts as missing and yields defaultValue, as does any lookup failure.
     */
    public static String getMetaString(Context context, String name, String defaultValue) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = appInfo.metaData.getString(name);
            if (value != null && value.length() > 0) {
                return value;
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Builds the headers for an API call. The auth token is hashed from the same nonce that is
     * sent as X-Nonce.
     */
    public static Map<String, String> buildApiHeaders(Context context, String nonce) {
        Map<String, String> headers = new HashMap<>();
        // computeRequestSign can return null; HashMap stores that null as the header value.
        headers.put("X-Auth-Token", VpnAppUtils.computeRequestSign(context, nonce));
        // A failed meta-data read sends "-1"; a missing key sends "0".
        String appType = String.valueOf(VpnAppUtils.getAppType(context));
        headers.put("X-App-Type", appType);
        headers.put("X-App-Package-Name", context.getPackageName());
        String appVersion = String.valueOf(AppInfoUtils.getVersionCode(context));
        headers.put("X-App-Ver-Code", appVersion);
        headers.put("X-App-Ver-Name", AppInfoUtils.getVersionName(context));
        headers.put("X-Nonce", nonce);
        String language = Locale.getDefault().toString();
        headers.put("Accept-Language", language);
        headers.put("User-Agent", VpnAppUtils.getUserAgent(context));
        return headers;
    }

    /**
     * The key of the API's body encryption: the app key the API server holds for this app.
     */
    public static String getAppSecret(Context context) {
        // Returns null when "auth_key" is absent or empty, because getMetaString treats an empty
        // value as missing.
        return getMetaString(context, "auth_key", null);
    }

    public static String getUserAgent(Context context) {
        String version = AppInfoUtils.getVersionName(context);
        // Whitespace is removed from the app name, so "My Vpn" with version "1.2" gives
        // "MyVpn/1.2(Android)".
        return context.getString(R.string.app_name).replaceAll("\\s+", "") + "/" + version + "(Android)";
    }

    /**
     * An empty response returns null. A JSONException is logged and also returns null. An
     * AuthorizeException from ServerApi reaches the caller.
     */
    public static VpnUser activateUser(Context context) throws AuthorizeException {
        try {
            String response = ServerApi.activateUser(context);
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);
                VpnUser user = new VpnUser();
                // "token", "activated_at" and "user_id" are required, and getString or getInt
                // throws when one is missing. "activated_hours" is optional and defaults to -1.
                user.userToken = jsonObject.getString("token");
                user.activatedAt = jsonObject.getString("activated_at");
                user.userId = jsonObject.getInt("user_id");
                // Runs before the optional fields are read, so analytics gets the user id as soon
                // as the required fields have parsed.
                FirebaseAnalytics.getInstance(context).setUserId(String.valueOf(user.userId));
                user.activatedHours = jsonObject.optInt("activated_hours", -1);
                // Non-empty server credentials replace the ones that getOrCreateUserName and
                // getOrCreateUserPasswd generated locally. Absent or empty values keep the local
                // ones.
                if (jsonObject.has("user_name") && !TextUtils.isEmpty(jsonObject.getString("user_name"))) {
                    VpnPrefs.setVpnAccount(context, jsonObject.getString("user_name"));
                }
                if (jsonObject.has("user_passwd") && !TextUtils.isEmpty(jsonObject.getString("user_passwd"))) {
                    VpnPrefs.setVpnPassword(context, jsonObject.getString("user_passwd"));
                }
                return user;
            }


        } catch (JSONException ex) {
            StatLogger.error("activate", "activate exception", ex);
        }
        return null;
    }

    public static void putLongPref(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    /**
     * Hashes a fixed label-value sequence with SHA-1 and returns 40 lowercase hex characters, or
     * null if hashing fails.
     */
    public static String computeRequestSign(Context context, String nonce) {
        String token = null;
        try {
            // The order of the pairs is part of the result, so reordering changes every token. A
            // null signature appears as the text "null", and a missing auth_key adds nothing after
            // its label.
            String signBuilder = "apk_sign" + VpnAppUtils.getSigningCertSha1(context) +
                    "app_package_name" + context.getPackageName() +
                    "app_ver_code" + AppInfoUtils.getVersionCode(context) +
                    "app_ver_name" + AppInfoUtils.getVersionName(context) +
                    "nonce" + nonce +
                    "auth_appkey" + getMetaString(context, "auth_key", "");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            md.update(signBuilder.getBytes());
            token = bytesToHex(md.digest());
        } catch (Exception ignored) {
        }
        return token;
    }

    /**
     * Two characters per byte, high nibble first; the result is twice the input length.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask makes the value 0..255; the byte -89 becomes 167, which gives 'a' then '7'.
            // Without it, bytes of 0x80 or more would give negative indexes.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Builds a 20-character token: the letter 't', then 18 random hex characters, then one check
     * character worked out from those 18.
     */
    private static String generateRandomToken() {
        final int baseLength = HEX_CHARS.length;
        int tokenLength = 18;
        StringBuilder sb = new StringBuilder(tokenLength + 2);
        // [0] header
        char t = 't';
        sb.append(t);
        // random
        Random random = new SecureRandom();
        byte[] rnd = new byte[tokenLength];
        int[] charIdx = new int[tokenLength];
        random.nextBytes(rnd);
        for (int i = 0; i < tokenLength; i++) {
            // Since 256 is a multiple of 16, each random byte maps to an index 0..15 with equal
            // weight.
            charIdx[i] = (rnd[i] & 0xFF) % baseLength;
        }
        // The running value starts at 16 and is updated once per character.
        int baseInt = baseLength;
        // dynamic confuse method

        for (int i = 0; i < tokenLength; i++) {
            int idx = charIdx[i];
            sb.append(HEX_CHARS[idx]);
            // The character's index is added modulo 16, and a result of 0 becomes 16. Index 5 from
            // the start value 16 gives 21 % 16 = 5.
            baseInt = ((idx + baseInt) % baseLength);
            if (baseInt == 0) {
                baseInt = baseLength;
            }
            // The value is then doubled modulo 17: 5 becomes 10. A next index of 6 gives (6 + 10)
            // % 16 = 0, which becomes 16, then 32 % 17 = 15.
            baseInt = (2 * baseInt) % (baseLength + 1);
        }

        // trailing check character derived from the running value
        int lastIdx;
        // Before the doubling the value is 1..16, so after it the value is 1..16 as well. A final
        // value of 1 gives index 0, and any other value v gives 17 - v; for example, 15 gives '2'.
        if (baseInt == 0) {
            lastIdx = 1;
        } else if (baseInt == 1) {
            lastIdx = 0;
        } else {
            lastIdx = baseLength + 1 - baseInt;
        }

        // lastIdx is always 0..15 here, so indexing HEX_CHARS stays in range.
        sb.append(HEX_CHARS[lastIdx]);
        return sb.toString();
    }

    /**
     * Reports the received traffic, bucketed in megabytes.
     */
    public static void reportNetworkFlow(Context context, long receive) {
        Map<String, String> extraMap = new HashMap<>();

        // Below 524288 bytes the result is "0-0.5M". Above that, integer division floors the size
        // to whole megabytes, so 3,000,000 bytes becomes 2 and falls in "1M-5M".
        if (receive < 512 * 1024) {
            extraMap.put("receive", "0-0.5M");
        } else {
            long receiveM = receive / 1024 / 1024;
            // 524288 to 1048575 bytes floors to 0 MB, which this bucket catches.
            if (receiveM < 1) {
                extraMap.put("receive", "0.5M-1M");
            } else if (receiveM < 5) {
                extraMap.put("receive", "1M-5M");
            } else if (receiveM < 10) {
                extraMap.put("receive", "5M-10M");
            } else if (receiveM < 50) {
                extraMap.put("receive", "10M-50M");
            } else if (receiveM < 100) {
                extraMap.put("receive", "50M-100M");
            } else if (receiveM < 200) {
                extraMap.put("receive", "100M-200M");
            } else if (receiveM < 300) {
                extraMap.put("receive", "200M-300M");
            } else if (receiveM < 400) {
                extraMap.put("receive", "300M-400M");
            } else if (receiveM < 500) {
                extraMap.put("receive", "400M-500M");
            } else {
                extraMap.put("receive", ">500M");
            }
        }

        // Host, flag and protocol are added only when a current server exists; otherwise the event
        // carries just the traffic bucket.
        VpnServer server = VpnAgent.getInstance(context).getCurrentServer();
        if (server != null) {
            extraMap.put("host_ip", server.host);
            extraMap.put("server", server.flag);
            extraMap.put("protocol", server.protocol);

        }

        StatAgent.onEventWithParams(context, "vpn_4_1_min_networkflow", extraMap);
    }
}
