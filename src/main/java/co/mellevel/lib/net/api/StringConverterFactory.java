/*
 * Retrofit converter that passes String request bodies and String responses through unchanged and
 * leaves every other type to later factories.
 */
package co.mellevel.lib.net.api;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Sends String bodies as they are and reads response bodies as String.
 */
public class StringConverterFactory extends Converter.Factory {
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=UTF-8");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returning null tells Retrofit that this factory declines, so Retrofit asks the next
        // registered factory.
        if (type != String.class) {
            return null;
        }
        // string() reads the whole body into memory and closes it, decoding with the Content-Type
        // charset or else UTF-8.
        return (Converter<ResponseBody, String>) ResponseBody::string;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        if (type != String.class) {
            return null;
        }
        // Every String goes out as text/plain in UTF-8, even when it holds JSON text.
        return (Converter<String, RequestBody>) value -> RequestBody.create(TEXT, value);
    }
}
