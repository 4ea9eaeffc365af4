package co.mellevel.lib.net.api;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Hands the raw response body on unread: only the status code of a reachability check matters.
 */
public class ResponseConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type != ResponseBody.class) {
            return null;
        }
        return (Converter<ResponseBody, ResponseBody>) body -> {
            body.close();
            return body;
        };
    }
}
