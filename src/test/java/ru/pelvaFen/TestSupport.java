package ru.pelvaFen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.pelvaFen.net.HttpHelper;
import server.WallServer;

/** Shared by the tests: the server stand-in, waiting on the main looper, image files. */
public final class TestSupport {
    /** The folder the server stand-in serves previews from. */
    public static final File PREVIEWS = new File(System.getProperty("java.io.tmpdir"), "wall-previews");
    private static WallServer sServer;

    private TestSupport() {
    }

    /** The server stand-in, started once, with the app pointed at it. */
    public static WallServer server() throws IOException {
        if (sServer == null) {
            sServer = new WallServer(PREVIEWS);
            HttpHelper.BASE_URL = "http://127.0.0.1:" + sServer.start(0);
        }
        return sServer;
    }

    /** Runs the main looper, moving its clock on, until done holds; fails after 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Writes a w x h JPEG of one colour. */
    public static File writeImage(File file, int w, int h, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    public static File writeImage(File file, int w, int h) throws IOException {
        return writeImage(file, w, h, Color.rgb(200, 60, 40));
    }
}
