/*
 * Retrofit calls that POST a raw string body to a URL the caller passes in, returning the response
 * body as a String.
 */
package co.mellevel.lib.vip.network;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface VipApi {

    @POST
    Call<String> postPrimary(@Url String url, @Body String data);

    @POST
    Call<String> postBackup(@Url String url, @Body String data);

}
