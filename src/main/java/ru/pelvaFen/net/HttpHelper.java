package ru.pelvaFen.net;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

import ru.pelvaFen.utils.RequestInterceptor;

/**
 * Holds the one okhttp client and the one retrofit service of the app. BASE_URL comes from the
 * "wall.server" system property so runs and tests can point it at stubs/server/WallServer.
 */
public class HttpHelper {

    /**
     * Not final: the endpoint reads it on every request, so a change applies to the next call.
     */
    public static String BASE_URL = System.getProperty("wall.server", "http://localhost:8080");
    /** Action values of POST /api/user. */
    public static final String AUCH = "auch", REG = "reg";

    private static HttpHelper sInstance;
    /**
     * One client, so connections and the interceptor are shared with Picasso.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    private HttpService mHttpService;

    private HttpHelper() {
        // A network interceptor sees every request that goes to the network, Picasso's image loads
        // included, but not cache hits.
        mClient.networkInterceptors().add(new RequestInterceptor());
    }

    /**
     * Synchronized, so two threads never create two instances.
     */
    public static synchronized HttpHelper getInstance() {
        if (sInstance == null) sInstance = new HttpHelper();
        return sInstance;
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    /**
     * Built lazily, once, with plain Gson for conversion.
     */
    public synchronized HttpService getHttpService() {
        if (mHttpService == null) {
            mHttpService = new RestAdapter.Builder()
                    .setEndpoint(new Endpoint() {
                        /** Read on every call, so a BASE_URL set after the first request still applies. */
                        @Override
                        public String getUrl() {
                            return BASE_URL;
                        }

                        @Override
                        public String getName() {
                            return "default";
                        }
                    })
                    .setClient(new OkClient(mClient))
                    .setConverter(new GsonConverter(new Gson()))
                    .build().create(HttpService.class);
        }
        return mHttpService;
    }
}
