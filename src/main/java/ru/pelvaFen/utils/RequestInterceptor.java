/*
 * Adds the same User-Agent header to every request that goes through okhttp. The string is built
 * on first use and cached for the life of the process.
 */
package ru.pelvaFen.utils;

import android.os.Build;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

import ru.pelvaFen.FonApplication;

/** okhttp network interceptor that sets the app's User-Agent, e.g. "pelvaFen/1.0 (Android 14)". */
public class RequestInterceptor implements Interceptor {

    private static String sUserAgent;

    private static String userAgent() {
        if (sUserAgent == null) {
            String v = null;
            try {
                FonApplication app = FonApplication.getInstance();
                v = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            } catch (Exception ignored) {
            }
            sUserAgent = "pelvaFen/" + (v == null ? "1" : v) + " (Android " + Build.VERSION.RELEASE + ")";
        }
        return sUserAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent the request already had rather than adding a second
        // one.
        return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent()).build());
    }
}
