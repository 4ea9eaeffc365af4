/*
 * Sends the app's API requests to servers picked from ProxyServers and returns each reply as text.
 * Every public request method follows the same path: it reads the app secret, builds a Retrofit
 * client on a server base URL, sends the body either as is or encrypted with the secret and signed
 * with a digest header, and passes the reply through parseResponse. Most of them make at most two
 * attempts, moving ProxyServers to its next server after an I/O failure, a 408 or a 5xx reply, and
 * they report start, success and failure events through reportEvent. The requests use Retrofit's
 * blocking execute(), so Android requires callers to run them off the main thread.
 */
package co.mellevel.lib.net.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import ac.network.proxy.ProxyServers;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.stat.util.StatLogger;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.storage.FileCipher;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ServerApi {

    private static final Pattern IP_PATTERN = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
    private static final String TAG = "ServerApi";
    /**
     * Shared source of the per-attempt nonce in activateUser. nextInt(10000000) yields a value
     * from 0 to 9999999.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    // Seconds since startTime, or "-1" when more than a minute has passed.
    private static String elapsedSeconds(long startTime) {
        // Integer division truncates, so 2500 ms gives "2" and 61000 ms gives "61", which is over
        // 60 and becomes "-1".
        long elapsed = (System.currentTimeMillis() - startTime) / 1000;
        return elapsed <= 60 ? String.valueOf(elapsed) : "-1";
    }

    /**
     * Builds the JSON body for activateUser from device, OS, locale and app fields. The imsi key
     * is added only when a value is available.
     */
    @SuppressLint("HardwareIds")
    private static JSONObject buildDeviceInfo(Context context) throws JSONException {
        JSONObject body = new JSONObject();
        String imsi = NetworkUtils.getImsi(context);
        if (!TextUtils.isEmpty(imsi)) {
            body.put("imsi", imsi);
        }
        String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // If ANDROID_ID is empty, a new random UUID is used, so app_uuid then differs on each
        // call.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        body.put("app_type", VpnAppUtils.getMetaInt(context, "app_type"));
        body.put("app_uuid", uuid);
        body.put("os_name", "Android");
        body.put("os_ver", Build.VERSION.RELEASE);
        body.put("os_lang", Locale.getDefault().toString());
        body.put("dev_manufacturer", Build.MANUFACTURER);
        body.put("dev_model", Build.MODEL);
        body.put("app_dist_channel", "google_play");
        body.put("app_package_name", context.getPackageName());
        body.put("app_ver_code", NetworkUtils.getVersionCode(context));
        body.put("app_ver_name", NetworkUtils.getVersionName(context));
        body.put("country", NetworkUtils.getCountry(context));
        return body;
    }

    /**
     * Fetches the server list. Returns the parsed reply, or null when there is no app secret, the
     * digest is empty, the reply is a non-retried error, or both attempts fail. A 401 or 403 reply
     * throws AuthorizeException instead of being retried.
     */
    public static String getServers(Context context, Map<String, String> headerMap, String body) throws AuthorizeException {
        Context appContext = context.getApplicationContext();
        String appSecret = VpnAppUtils.getAppSecret(appContext);
        // With no secret the body can be neither encrypted nor decrypted, so no request is made.
        if (TextUtils.isEmpty(appSecret)) {
            return null;
        }

        // newBuilder() derives a client from the shared one with a 20-second read timeout. Only
        // this request uses it, and the shared client is left unchanged.
        OkHttpClient client = HttpClientFactory.getClient().newBuilder().readTimeout(20L, TimeUnit.SECONDS).build();
        Map<String, String> infMap = new HashMap<>();
        VpnAgent agent = VpnAgent.getInstance(appContext);
        // When the VPN reports itself connected, the first attempt goes through the bypass server
        // list rather than the regular one.
        boolean userVip = agent.isConnected();
        boolean strongSwan;
        int retryTime = 0;
        long startTime = 0L;
        // At most two attempts; only the first one may use the bypass server.
        do {
            // The mode is read again on each attempt, so a retry made because the mode changed
            // uses the new mode.
            strongSwan = agent.isStrongSwan();
            String baseUrl = userVip ? ProxyServers.pickBypassServer(VpnCache.isVip()) : ProxyServers.nextServer(VpnCache.isVip());
            try {
                startTime = System.currentTimeMillis();
                Retrofit retrofit = new Retrofit.Builder()
                        .client(client)
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(baseUrl)
                        .build();

                // infMap is reused across attempts. If the second base URL has no IPv4 address,
                // the proxy value from the first attempt stays in the map.
                infMap.put("api_name", "get_servers");
                infMap.put("retry_count", String.valueOf(retryTime));
                Matcher matcher = IP_PATTERN.matcher(baseUrl);
                if (matcher.find()) {
                    infMap.put("proxy", matcher.group());
                }
                // These keys are cleared so that the api_start event of a retry does not carry the
                // timing or error code of the previous attempt.
                infMap.remove("cost_time");
                infMap.remove("error_code");
                // The start event is reported before the digest check below, so an empty digest
                // leaves an api_start with no matching succeed or fail event.
                reportEvent(appContext, "api_start", infMap);

                ApiService api = retrofit.create(ApiService.class);
                Call<String> call;
                // In strongSwan mode the body is sent as is; otherwise it is encrypted and signed.
                if (strongSwan) {
                    call = api.getServers(headerMap, body);
                } else {
                    // The ciphertext comes from the secret, while the digest is computed over the
                    // plain body and sent in a header.
                    String cipherText = FileCipher.encrypt(body, appSecret);
                    String signature = FileCipher.digest(body);
                    if (TextUtils.isEmpty(signature)) {
                        return null;
                    }
                    // The digest header is written into the caller's map, so it stays in that map
                    // after the call returns.
                    headerMap.put("X-Request-Digest", signature);
                    call = api.getServersEncrypted(headerMap, cipherText);
                }
                Response<String> response = call.execute();
                infMap.put("cost_time", elapsedSeconds(startTime));
                if (response.isSuccessful()) {
                    reportEvent(appContext, "api_succeed", infMap);
                    return parseResponse(appContext, response, appSecret);
                } else {
                    int errorCode = response.code();
                    infMap.put("error_code", String.valueOf(errorCode));
                    reportEvent(appContext, "api_fail", infMap);
                    // An authorization failure ends the loop at once by throwing. It is not
                    // retried on another server.
                    if (errorCode == 401 || errorCode == 403) {
                        StatLogger.error(TAG, "unauthorized " + errorCode);
                        throw new AuthorizeException("unauthorized");
                    }

                    // Any code whose decimal text starts with "5" (for example 502 or 503) counts
                    // as a server failure, like a 408. These codes move to the next server and
                    // fall through to the second attempt.
                    if (errorCode == 408 || String.valueOf(errorCode).startsWith("5")) {
                        String content = parseResponse(appContext, response, appSecret);
                        if (!TextUtils.isEmpty(content)) {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + content);
                        } else {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + response.message());
                        }
                        // The index that advances is the one for the list this attempt used.
                        if (userVip) {
                            ProxyServers.advanceBypassIndex();
                        } else {
                            ProxyServers.advanceServerIndex();
                        }
                    } else {
                        // Other failures, such as 400 or 404, are final, except when the mode
                        // changed during the request.
                        String content = parseResponse(appContext, response, appSecret);
                        if (!TextUtils.isEmpty(content)) {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + content);
                        } else {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + response.message());
                        }
                        // Retry only if the strongSwan mode changed meanwhile.
                        if (strongSwan == agent.isStrongSwan()) {
                            return null;
                        }
                    }
                }
            } catch (IOException e) {
                // startTime was set just before this attempt, so the reported cost covers only the
                // attempt that failed.
                infMap.put("cost_time", elapsedSeconds(startTime));
                reportEvent(appContext, "api_fail", infMap);
                if (userVip) {
                    ProxyServers.advanceBypassIndex();
                } else {
                    ProxyServers.advanceServerIndex();
                }
            }

            // After the first attempt, every later attempt uses the regular server list, even if
            // the VPN is still connected.
            userVip = false;
        } while (++retryTime < 2);

        return null;
    }

    /**
     * Sends a connection log, always encrypted and signed. Returns the parsed reply, or null when
     * there is no secret, the digest is empty, the reply is a non-retried error, or both attempts
     * fail. A 401 or 403 here is treated like any other non-retried error and does not throw.
     */
    public static String sendConnLog(Context context, Map<String, String> headerMap, String body) {
        Context appContext = context.getApplicationContext();
        String appSecret = VpnAppUtils.getAppSecret(appContext);
        if (TextUtils.isEmpty(appSecret)) {
            return null;
        }

        Map<String, String> infMap = new HashMap<>();
        VpnAgent agent = VpnAgent.getInstance(appContext);
        boolean userVip = agent.isConnected();
        int retryTime = 0;
        long startTime = 0L;
        do {
            String baseUrl = userVip ? ProxyServers.pickBypassServer(VpnCache.isVip()) : ProxyServers.nextServer(VpnCache.isVip());
            try {
                startTime = System.currentTimeMillis();
                Retrofit retrofit = new Retrofit.Builder()
                        .client(HttpClientFactory.getClient())
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(baseUrl)
                        .build();

                // The body is encrypted again on each attempt. Because the digest is checked
                // before the start event, an empty digest returns null without reporting anything.
                String cipherText = FileCipher.encrypt(body, appSecret);
                String signature = FileCipher.digest(body);
                if (TextUtils.isEmpty(signature)) {
                    return null;
                }
                headerMap.put("X-Request-Digest", signature);

                infMap.put("api_name", "send_conn_log");
                infMap.put("retry_count", String.valueOf(retryTime));
                Matcher matcher = IP_PATTERN.matcher(baseUrl);
                if (matcher.find()) {
                    infMap.put("proxy", matcher.group());
                }
                infMap.remove("cost_time");
                infMap.remove("error_code");
                reportEvent(appContext, "api_start", infMap);

                ApiService api = retrofit.create(ApiService.class);
                Call<String> call = api.sendConnLog(headerMap, cipherText);
                Response<String> response = call.execute();
                infMap.put("cost_time", elapsedSeconds(startTime));
                if (response.isSuccessful()) {
                    reportEvent(appContext, "api_succeed", infMap);
                    return parseResponse(appContext, response, appSecret);
                } else {
                    int errorCode = response.code();
                    infMap.put("error_code", String.valueOf(errorCode));
                    reportEvent(appContext, "api_fail", infMap);
                    // A 408 or a 5xx reply moves to the next server in the list just used and lets
                    // the loop try again.
                    if (errorCode == 408 || String.valueOf(errorCode).startsWith("5")) {
                        String content = parseResponse(appContext, response, appSecret);
                        if (!TextUtils.isEmpty(content)) {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + content);
                        } else {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + response.message());
                        }
                        if (userVip) {
                            ProxyServers.advanceBypassIndex();
                        } else {
                            ProxyServers.advanceServerIndex();
                        }
                    } else {
                        String content = parseResponse(appContext, response, appSecret);
                        if (!TextUtils.isEmpty(content)) {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + content);
                        } else {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + response.message());
                        }
                        // Any other error code ends the call with no second attempt.
                        return null;
                    }
                }
            } catch (IOException e) {
                infMap.put("cost_time", elapsedSeconds(startTime));
                reportEvent(appContext, "api_fail", infMap);
                if (userVip) {
                    ProxyServers.advanceBypassIndex();
                } else {
                    ProxyServers.advanceServerIndex();
                }
            }

            userVip = false;
        } while (++retryTime < 2);

        return null;
    }

    /**
     * Sends a ping result in the same way as sendConnLog: at most two attempts, bypass list first
     * while connected, and only 408 and 5xx replies or I/O failures retried.
     */
    public static String sendPingResult(Context context, Map<String, String> headerMap, String body) {
        Context appContext = context.getApplicationContext();
        String appSecret = VpnAppUtils.getAppSecret(appContext);
        if (TextUtils.isEmpty(appSecret)) {
            return null;
        }

        Map<String, String> infMap = new HashMap<>();
        VpnAgent agent = VpnAgent.getInstance(appContext);
        boolean userVip = agent.isConnected();
        int retryTime = 0;
        long startTime = 0L;
        do {
            String baseUrl = userVip ? ProxyServers.pickBypassServer(VpnCache.isVip()) : ProxyServers.nextServer(VpnCache.isVip());
            try {
                startTime = System.currentTimeMillis();
                Retrofit retrofit = new Retrofit.Builder()
                        .client(HttpClientFactory.getClient())
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(baseUrl)
                        .build();

                // The encryption and the signature both use the plain body, and the signature goes
                // in the caller's header map.
                String cipherText = FileCipher.encrypt(body, appSecret);
                String signature = FileCipher.digest(body);
                if (TextUtils.isEmpty(signature)) {
                    return null;
                }
                headerMap.put("X-Request-Digest", signature);

                infMap.put("api_name", "send_ping_result");
                infMap.put("retry_count", String.valueOf(retryTime));
                Matcher matcher = IP_PATTERN.matcher(baseUrl);
                if (matcher.find()) {
                    infMap.put("proxy", matcher.group());
                }
                infMap.remove("cost_time");
                infMap.remove("error_code");
                reportEvent(appContext, "api_start", infMap);

                ApiService api = retrofit.create(ApiService.class);
                Call<String> call = api.sendPingResult(headerMap, cipherText);
                Response<String> response = call.execute();
                infMap.put("cost_time", elapsedSeconds(startTime));
                if (response.isSuccessful()) {
                    reportEvent(appContext, "api_succeed", infMap);
                    return parseResponse(appContext, response, appSecret);
                } else {
                    int errorCode = response.code();
                    infMap.put("error_code", String.valueOf(errorCode));
                    reportEvent(appContext, "api_fail", infMap);
                    if (errorCode == 408 || String.valueOf(errorCode).startsWith("5")) {
                        String content = parseResponse(appContext, response, appSecret);
                        if (!TextUtils.isEmpty(content)) {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + content);
                        } else {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + response.message());
                        }
                        if (userVip) {
                            ProxyServers.advanceBypassIndex();
                        } else {
                            ProxyServers.advanceServerIndex();
                        }
                    } else {
                        String content = parseResponse(appContext, response, appSecret);
                        if (!TextUtils.isEmpty(content)) {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + content);
                        } else {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + response.message());
                        }
                        // Other error codes, including 401 and 403, return null at once.
                        return null;
                    }
                }
            } catch (IOException e) {
                infMap.put("cost_time", elapsedSeconds(startTime));
                reportEvent(appContext, "api_fail", infMap);
                if (userVip) {
                    ProxyServers.advanceBypassIndex();
                } else {
                    ProxyServers.advanceServerIndex();
                }
            }

            userVip = false;
        } while (++retryTime < 2);

        return null;
    }

    /**
     * Sends the in-app feedback form to the next regular API server, encrypted and signed like the
     * connection log, in one attempt. Returns the reply, or null when there is no app secret or the
     * server refuses it or cannot be reached.
     */
    public static String sendFeedback(Context context, String body) {
        Context appContext = context.getApplicationContext();
        String appSecret = VpnAppUtils.getAppSecret(appContext);
        if (TextUtils.isEmpty(appSecret)) {
            return null;
        }
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("User-Agent", VpnAppUtils.getUserAgent(appContext));
        // The digest is put in the header without an empty check, unlike the other senders.
        headerMap.put("X-Request-Digest", FileCipher.digest(body));
        try {
            Retrofit retrofit = new Retrofit.Builder()
                    .client(HttpClientFactory.getClient())
                    .addConverterFactory(new StringConverterFactory())
                    .baseUrl(ProxyServers.nextServer(VpnCache.isVip()))
                    .build();
            Response<String> response = retrofit.create(ApiService.class).sendFeedback(headerMap, FileCipher.encrypt(body, appSecret)).execute();
            // A failed reply returns null without advancing the server index. Only an I/O failure
            // moves to the next server.
            return response.isSuccessful() ? parseResponse(appContext, response, appSecret) : null;
        } catch (IOException e) {
            ProxyServers.advanceServerIndex();
            return null;
        }
    }

    /**
     * Adds imsi, vpn_country and network_status to the given map before sending the event. Because
     * it writes into the caller's infMap, these keys also remain there for later events of the
     * same request.
     */
    private static void reportEvent(Context context, String event, Map<String, String> map) {
        String imsi = NetworkUtils.getImsi(context);
        if (!TextUtils.isEmpty(imsi)) {
            map.put("imsi", imsi);
        }
        VpnAgent agent = VpnAgent.getInstance(context);
        // The country flag is added only while connected with a known server. A value from an
        // earlier event is not removed when that stops being true.
        if (agent.isConnected() && agent.getConnectedServer() != null) {
            map.put("vpn_country", agent.getConnectedServer().flag);
        }
        map.put("network_status", NetworkUtils.getNetworkType(context));
        StatAgent.onEventWithParams(context, event, map);
    }

    /**
     * Returns the reply text, decrypted with appKey when the response carries an X-Response-Digest
     * header and raw otherwise. Returns null for a null response, for a failed response with no
     * error body, or when reading the error body throws.
     */
    public static String parseResponse(Context context, Response<String> response, String appKey) {
        if (response == null) {
            return null;
        }
        Headers headers = response.headers();
        // A digest header marks an encrypted response body.
        if (headers != null && !TextUtils.isEmpty(headers.get("X-Response-Digest"))) {
            if (response.isSuccessful()) {
                // On success the converted body is decrypted directly. On failure the error body
                // is read instead, because Retrofit leaves body() null for unsuccessful responses.
                return FileCipher.decrypt(context, response.body(), appKey);
            } else if (response.errorBody() != null) {
                try {
                    // string() reads the error body to its end, so each failed response can be
                    // parsed only once.
                    return FileCipher.decrypt(context, response.errorBody().string(), appKey);
                } catch (IOException e) {
                    return null;
                }
            }
        } else {
            if (response.isSuccessful()) {
                return response.body();
            } else if (response.errorBody() != null) {
                try {
                    return response.errorBody().string();
                } catch (IOException e) {
                    return null;
                }
            }
        }

        // A failed response with no error body falls through to here in both branches.
        return null;
    }

    /**
     * Registers the device by posting buildDeviceInfo's JSON with a fresh nonce and a token
     * header. It always uses the regular server list. Returns the parsed reply or null, and throws
     * AuthorizeException on 401 or 403. It may also throw JSONException while building or updating
     * the body.
     */
    public static String activateUser(Context context) throws AuthorizeException, JSONException {
        Context appContext = context.getApplicationContext();
        String appSecret = VpnAppUtils.getAppSecret(appContext);
        if (TextUtils.isEmpty(appSecret)) {
            return null;
        }

        // The body is built once and reused, so only the nonce key changes between attempts.
        JSONObject body = buildDeviceInfo(appContext);
        Map<String, String> headerMap = new HashMap<>();
        Map<String, String> infMap = new HashMap<>();
        VpnAgent agent = VpnAgent.getInstance(appContext);
        boolean strongSwan;
        int retryTime = 0;
        long startTime = 0L;
        do {
            strongSwan = agent.isStrongSwan();
            try {
                startTime = System.currentTimeMillis();
                // The server is chosen through nextServer each time, without looking at whether
                // the VPN is connected.
                String baseUrl = ProxyServers.nextServer(VpnCache.isVip());
                Retrofit retrofit = new Retrofit.Builder()
                        .client(HttpClientFactory.getClient())
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(baseUrl)
                        .build();

                // The new nonce replaces the previous one in the body, and the X-Auth-Token is
                // computed from that same nonce, so the two always match within one attempt.
                String nonce = String.valueOf(NONCE_RANDOM.nextInt(10000000));
                body.put("nonce", nonce);
                headerMap.put("X-Auth-Token", VpnAppUtils.computeRequestSign(appContext, nonce));
                headerMap.put("User-Agent", VpnAppUtils.getUserAgent(appContext));

                infMap.put("api_name", "activate_user");
                infMap.put("retry_count", String.valueOf(retryTime));
                Matcher matcher = IP_PATTERN.matcher(baseUrl);
                if (matcher.find()) {
                    infMap.put("proxy", matcher.group());
                }
                infMap.remove("cost_time");
                infMap.remove("error_code");
                reportEvent(appContext, "api_start", infMap);

                ApiService api = retrofit.create(ApiService.class);
                Call<String> call;
                // The body is serialized after the nonce is set, so the encrypted text and the
                // digest both include the current nonce.
                String content = body.toString();
                if (strongSwan) {
                    call = api.activateUser(headerMap, content);
                } else {
                    String cipherText = FileCipher.encrypt(content, appSecret);
                    String signature = FileCipher.digest(content);
                    if (TextUtils.isEmpty(signature)) {
                        return null;
                    }
                    headerMap.put("X-Request-Digest", signature);
                    call = api.activateUserEncrypted(headerMap, cipherText);
                }
                Response<String> response = call.execute();
                infMap.put("cost_time", elapsedSeconds(startTime));
                if (response.isSuccessful()) {
                    reportEvent(appContext, "api_succeed", infMap);
                    return parseResponse(appContext, response, appSecret);
                } else {
                    int errorCode = response.code();
                    infMap.put("error_code", String.valueOf(errorCode));
                    reportEvent(appContext, "api_fail", infMap);
                    if (errorCode == 401 || errorCode == 403) {
                        StatLogger.error(TAG, "unauthorized " + errorCode);
                        throw new AuthorizeException("unauthorized");
                    }

                    if (errorCode == 408 || String.valueOf(errorCode).startsWith("5")) {
                        String responseContent = parseResponse(appContext, response, appSecret);
                        if (!TextUtils.isEmpty(responseContent)) {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + responseContent);
                        } else {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + response.message());
                        }
                        // A 408 or a 5xx reply advances the regular server index and falls through
                        // to the second attempt.
                        ProxyServers.advanceServerIndex();
                    } else {
                        String responseContent = parseResponse(appContext, response, appSecret);
                        if (!TextUtils.isEmpty(responseContent)) {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + responseContent);
                        } else {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + response.message());
                        }
                        // In a do-while loop, continue jumps to the ++retryTime < 2 check. A
                        // changed mode therefore still counts as one of the two attempts.
                        if (strongSwan != agent.isStrongSwan()) {
                            continue;
                        }
                        return null;
                    }
                }
            } catch (IOException e) {
                infMap.put("cost_time", elapsedSeconds(startTime));
                reportEvent(appContext, "api_fail", infMap);
                ProxyServers.advanceServerIndex();
            }
        } while (++retryTime < 2);

        return null;
    }

    /**
     * Sends the caller's body and headers to the regular server list, as is in strongSwan mode and
     * encrypted and signed otherwise. Returns the parsed reply or null. A 401 or 403 does not
     * throw here and follows the non-retried path.
     */
    public static String queryRemain(Context context, Map<String, String> headerMap, String body) {
        Context appContext = context.getApplicationContext();
        String appSecret = VpnAppUtils.getAppSecret(appContext);
        if (TextUtils.isEmpty(appSecret)) {
            return null;
        }

        int retryTime = 0;
        boolean strongSwan;
        Map<String, String> infMap = new HashMap<>();
        long startTime = 0L;
        VpnAgent agent = VpnAgent.getInstance(appContext);
        do {
            strongSwan = agent.isStrongSwan();
            try {
                startTime = System.currentTimeMillis();
                // Each attempt calls nextServer. After a 408, a 5xx or an I/O failure, the index
                // has advanced, so the retry goes to another server.
                String baseUrl = ProxyServers.nextServer(VpnCache.isVip());
                Retrofit retrofit = new Retrofit.Builder()
                        .client(HttpClientFactory.getClient())
                        .addConverterFactory(new StringConverterFactory())
                        .baseUrl(baseUrl)
                        .build();

                infMap.put("api_name", "query_remain");
                infMap.put("retry_count", String.valueOf(retryTime));
                Matcher matcher = IP_PATTERN.matcher(baseUrl);
                if (matcher.find()) {
                    infMap.put("proxy", matcher.group());
                }
                infMap.remove("cost_time");
                infMap.remove("error_code");
                reportEvent(appContext, "api_start", infMap);

                Call<String> call;
                ApiService api = retrofit.create(ApiService.class);
                if (strongSwan) {
                    call = api.queryRemain(headerMap, body);
                } else {
                    String cipherText = FileCipher.encrypt(body, appSecret);
                    String signature = FileCipher.digest(body);
                    if (TextUtils.isEmpty(signature)) {
                        return null;
                    }
                    // The digest header is written into the caller's map and overwritten on the
                    // next attempt.
                    headerMap.put("X-Request-Digest", signature);
                    call = api.queryRemainEncrypted(headerMap, cipherText);
                }
                Response<String> response = call.execute();
                infMap.put("cost_time", elapsedSeconds(startTime));
                if (response.isSuccessful()) {
                    reportEvent(appContext, "api_succeed", infMap);
                    return parseResponse(appContext, response, appSecret);
                } else {
                    int errorCode = response.code();
                    infMap.put("error_code", String.valueOf(errorCode));
                    reportEvent(appContext, "api_fail", infMap);
                    if (errorCode == 408 || String.valueOf(errorCode).startsWith("5")) {
                        String content = parseResponse(appContext, response, appSecret);
                        if (!TextUtils.isEmpty(content)) {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + content);
                        } else {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + response.message());
                        }
                        ProxyServers.advanceServerIndex();
                    } else {
                        String content = parseResponse(appContext, response, appSecret);
                        if (!TextUtils.isEmpty(content)) {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + content);
                        } else {
                            StatLogger.error(TAG, "connection error " + errorCode + "/" + response.message());
                        }
                        // A changed mode allows one more attempt, and that attempt reads the mode
                        // again. Otherwise any other error code ends the call with null.
                        if (strongSwan != agent.isStrongSwan()) {
                            continue;
                        }
                        return null;
                    }
                }
            } catch (IOException e) {
                infMap.put("cost_time", elapsedSeconds(startTime));
                reportEvent(appContext, "api_fail", infMap);
                ProxyServers.advanceServerIndex();
            }
        } while (++retryTime < 2);

        return null;
    }
}
