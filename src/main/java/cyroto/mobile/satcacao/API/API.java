/*
 * Builds one shared Retrofit instance for the backend, created lazily on the first getApi call and
 * reused by every later caller. Its callbacks are posted to the Android main thread, so response
 * handlers may update views directly.
 */
package cyroto.mobile.satcacao.API;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Clase que contiene la BASE
 * URL para el API REST; la propiedad del sistema satcacao.api.url la reemplaza
 */

public class API {
    /**
     * The base URL comes from the system property when it is set; Retrofit requires it to end in a
     * slash so the relative endpoint paths resolve under it.
     */
    public static final String BASE_URL = System.getProperty("satcacao.api.url", "https://servidor.example/app-git/mobile.php/satcacaonew/");

    private static Retrofit retrofit = null;
    public static Retrofit getApi() {
        if (retrofit == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // OkHttp treats a timeout of zero as no timeout, so connects and reads wait as long as
            // the server takes.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0,TimeUnit.SECONDS).build();

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
