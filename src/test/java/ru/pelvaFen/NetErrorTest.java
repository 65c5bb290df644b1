package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Map;

import retrofit.RetrofitError;
import ru.pelvaFen.net.ErrorHelper;
import ru.pelvaFen.net.HttpHelper;

/** ErrorHelper's texts for real failures of HttpHelper's service. */
@RunWith(RobolectricTestRunner.class)
public class NetErrorTest {

    private static RetrofitError fail() {
        return assertThrows(RetrofitError.class,
                () -> HttpHelper.getInstance().getHttpService().sendFavorites(Map.of("auch", "bad"), "1"));
    }

    @Test
    public void httpStatusAndRefusedConnectionGiveTheirTexts() throws Exception {
        TestSupport.server();
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(ctx.getString(R.string.general_error) + " (403)", ErrorHelper.handle(ctx, fail()));

        String url = HttpHelper.BASE_URL;
        try (ServerSocket s = new ServerSocket(0)) {
            HttpHelper.BASE_URL = "http://127.0.0.1:" + s.getLocalPort();
        }
        try {
            assertEquals(ctx.getString(R.string.no_internet), ErrorHelper.handle(ctx, fail()));
        } finally {
            HttpHelper.BASE_URL = url;
        }
    }
}
