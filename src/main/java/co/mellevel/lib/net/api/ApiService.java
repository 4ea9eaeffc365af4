/*
 * Declares the SDK's Retrofit endpoints. Each is a POST that takes its headers per call and a
 * String body, and returns the raw response as a String for the caller to parse. The paths have no
 * leading slash, so Retrofit resolves them under the base URL's path.
 */
package co.mellevel.lib.net.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The SDK's API. The *Encrypted forms carry a FileCipher body with its X-Request-Digest header;
 * the others a plain JSON body.
 */
public interface ApiService {

    @POST("api/user/activate")
    Call<String> activateUser(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/v2/user/activate")
    Call<String> activateUserEncrypted(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/servers")
    Call<String> getServers(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/v2/servers")
    Call<String> getServersEncrypted(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/user/remain")
    Call<String> queryRemain(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/v2/user/remain")
    Call<String> queryRemainEncrypted(@HeaderMap Map<String, String> headers, @Body String body);

    /**
     * The connection log, ping results and feedback exist only as v2 endpoints, with no plain-body
     * counterpart.
     */
    @POST("api/v2/conn_log")
    Call<String> sendConnLog(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/v2/ping_result")
    Call<String> sendPingResult(@HeaderMap Map<String, String> headers, @Body String body);

    @POST("api/v2/feedback")
    Call<String> sendFeedback(@HeaderMap Map<String, String> headers, @Body String body);
}
