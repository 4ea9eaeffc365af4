package co.mellevel.lib.net.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * A plain GET of a web site, to see whether it answers.
 */
public interface ReachabilityService {

    @GET
    Call<ResponseBody> request(@Url String url);
}
