package ru.pelvaFen.helpers;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import ru.pelvaFen.R;
import ru.pelvaFen.ui.activities.SetWallActivity;
import ru.pelvaFen.ui.widgets.CustomToast;

/**
 * Decodes, cuts and applies wallpapers. Actions: 0 home and lock, 1 home, 2 lock; 11 to 20 put the
 * picture on the lock screen as it is and on the home screen with an effect (see applyEffect).
 */
public final class WallpaperHelper {

    /** Turns the full decoded image into the picture for a screen of the given size. */
    private interface Cut {
        /**
         * Runs on the background thread, with the real screen size.
         */
        Bitmap cut(Bitmap full, int screenWidth, int screenHeight);
    }

    private WallpaperHelper() {
    }

    /**
     * Decodes uri with the largest power-of-two sample size, at least minSample, that keeps the
     * image at least reqWidth x reqHeight. Returns null when it cannot be read.
     */
    public static Bitmap decodeSampledBitmapFromResource(Uri uri, Context context, int reqWidth, int reqHeight, int minSample) {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without decoding pixels.
        options.inJustDecodeBounds = true;
        try {
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            // && binds tighter than ||. Example: a 4000x3000 image, 1000x1000 required, minSample
            // 1: sample 2 gives 2000x1500; sample 4 gives 750 rows, too few, so it stays 2.
            // max(...,1) guards a zero size. If the bounds pass failed, outWidth is -1 and the
            // loop stops.
            while (sample < minSample || options.outWidth / (sample * 2) >= Math.max(reqWidth, 1)
                    && options.outHeight / (sample * 2) >= Math.max(reqHeight, 1)) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
            // The stream is reopened because the bounds pass used up the first one.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the zoomedRect part of the image (fractions of its size, null for all of it) scaled to
     * the real screen size. type, matrix, rect and currentZoom are not needed: zoomedRect says it all.
     */
    public static void setWallpaper(Context context, Uri uri, int type, RectF zoomedRect, Matrix matrix, RectF rect,
                                    float currentZoom, SetWallActivity.IWallpaperListener listener, int actionSetter,
                                    boolean isSaveFile) {
        apply(context, uri, listener, actionSetter, isSaveFile, (full, width, height) -> {
            // A null rect means the whole image.
            RectF z = zoomedRect != null ? zoomedRect : new RectF(0, 0, 1, 1);
            int w = full.getWidth(), h = full.getHeight();
            // Fractions become pixels, clamped so createBitmap never gets a rect outside the
            // bitmap. Example: width 1000, left 0.25, right 0.75 gives x 250 and cw 500.
            int x = clamp(Math.round(z.left * w), 0, w - 1), y = clamp(Math.round(z.top * h), 0, h - 1);
            int cw = clamp(Math.round(z.right * w) - x, 1, w - x), ch = clamp(Math.round(z.bottom * h) - y, 1, h - y);
            // Scaled to exactly the screen size, so the picture stretches when the rect's aspect
            // differs from the screen's.
            return Bitmap.createScaledBitmap(Bitmap.createBitmap(full, x, y, cw, ch), width, height, true);
        });
    }

    /**
     * Sets the strip visibleRect.left..right (source pixels) of the image at its full height,
     * scaled to the real screen height with its aspect kept, so it is wider than the screen.
     */
    public static void setWallpaperScroller(Context context, Uri uri, int type, Matrix matrix, RectF visibleRect,
                                            float currentZoom, RectF zoomRect, SetWallActivity.IWallpaperListener listener,
                                            int actionSetter, boolean isSaveFile) {
        apply(context, uri, listener, actionSetter, isSaveFile, (full, width, height) -> {
            int w = full.getWidth(), h = full.getHeight();
            // With no rect, the strip is the whole width.
            RectF v = visibleRect != null ? visibleRect : new RectF(0, 0, w, 0);
            int x = clamp((int) v.left, 0, w - 1), cw = clamp((int) v.right - x, 1, w - x);
            // Example: a 1500-pixel strip of a 2000-pixel-high image on a 2400-pixel screen
            // becomes 1800 wide. max(1, ...) keeps the width above zero.
            return Bitmap.createScaledBitmap(Bitmap.createBitmap(full, x, 0, cw, h),
                    Math.max(1, Math.round((float) cw * height / h)), height, true);
        });
    }

    /**
     * Decodes, cuts and applies the picture off the main thread, then tells the listener and
     * shows a toast on it. Unless isSaveFile, the image file is deleted either way.
     */
    private static void apply(Context context, Uri uri, SetWallActivity.IWallpaperListener listener, int action,
                              boolean isSaveFile, Cut cut) {
        // Uses the application context so the task holds no activity after the screen closes.
        Context app = context.getApplicationContext();
        // The screen size is read on the caller's thread, before the task starts.
        int width = SettingsPref.getRealScreenWidth(context), height = SettingsPref.getRealScreenHeight(context);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean ok;
                try {
                    // Integer.MAX_VALUE as the required size keeps sample 1, so the whole image is
                    // decoded at full resolution.
                    Bitmap full = decodeSampledBitmapFromResource(uri, app, Integer.MAX_VALUE, Integer.MAX_VALUE, 1);
                    if (full == null) {
                        throw new IOException("Cannot decode " + uri);
                    }
                    ok = set(WallpaperManager.getInstance(app), cut.cut(full, width, height), action);
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    ok = false;
                }
                // Runs after a failure as well, so the file is removed whether or not the
                // wallpaper was set.
                if (!isSaveFile) {
                    delete(app, uri);
                }
                return ok;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // Runs on the main thread. The listener may be null, but the toast always shows.
                if (listener != null) {
                    listener.wallpaperIsSet(ok);
                }
                CustomToast.makeText(app, app.getString(ok ? R.string.wallpaper_set : R.string.wallpaper_not_set),
                        Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    private static boolean set(WallpaperManager manager, Bitmap bitmap, int action) throws IOException {
        // The non-short-circuit & means both screens are always tried, even after one fails. The
        // same holds below.
        if (action >= 11 && action <= 20) {
            // Lock first: setting home alone would otherwise carry the old home picture to lock.
            return put(manager, bitmap, WallpaperManager.FLAG_LOCK)
                    & put(manager, applyEffect(bitmap, action), WallpaperManager.FLAG_SYSTEM);
        }
        // 2 skips home and 1 skips lock, the skipped side counting as success. Any other value, 0
        // included, sets both.
        return (action == 2 || put(manager, bitmap, WallpaperManager.FLAG_SYSTEM))
                & (action == 1 || put(manager, bitmap, WallpaperManager.FLAG_LOCK));
    }

    private static boolean put(WallpaperManager manager, Bitmap bitmap, int which) throws IOException {
        // Before API 24 there are no per-screen flags: every call sets the one wallpaper and
        // counts as success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            manager.setBitmap(bitmap);
            return true;
        }
        // setBitmap returns the new wallpaper id, or 0 on failure.
        return manager.setBitmap(bitmap, null, true, which) != 0;
    }

    private static void delete(Context context, Uri uri) {
        try {
            // File URIs are deleted directly and content URIs through their provider. Other
            // schemes are left alone.
            if ("file".equals(uri.getScheme())) {
                new File(uri.getPath()).delete();
            } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                context.getContentResolver().delete(uri, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new bitmap with the home screen effect of action: 11 grey, 12 sepia, 13 sketch,
     * 14 negative, 15 blur, 16 blur and grey, 17 pixel, 18 pixel and grey, 19 colour above the
     * top-left to bottom-right diagonal and grey below, 20 top and bottom quarters blurred. Any
     * other action returns src.
     */
    public static Bitmap applyEffect(Bitmap src, int action) {
        // Outside 11 to 20, src itself is returned, not a copy.
        if (action < 11 || action > 20) {
            return src;
        }
        int w = src.getWidth(), h = src.getHeight();
        // One int per pixel. With original and blur's buffer, three such arrays can exist at once.
        int[] p = new int[w * h];
        src.getPixels(p, 0, w, 0, 0, w, h);
        // Kept unchanged for 19 and 20, which copy parts of it back.
        int[] original = p.clone();
        // Greyed first because sketch expects grey input, and 16, 18 and 19 combine grey with
        // another effect.
        if (action == 11 || action == 13 || action == 16 || action == 18 || action == 19) {
            grey(p);
        }
        switch (action) {
            case 12:
                sepia(p);
                break;
            case 13:
                sketch(p, w, h);
                break;
            case 14:
                for (int i = 0; i < p.length; i++) {
                    // XOR flips R, G and B and leaves alpha.
                    p[i] ^= 0xFFFFFF;
                }
                break;
            case 15:
            case 16:
                blur(p, w, h);
                break;
            case 17:
            case 18:
                pixelate(p, w, h);
                break;
            case 19:
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Compares y/h < x/w without division. Example: width 100, height 200, x
                        // 50: rows below 100 keep their colour.
                        if (y * w < x * h) {
                            p[y * w + x] = original[y * w + x];
                        }
                    }
                }
                break;
            case 20:
                blur(p, w, h);
                // Copies rows h/4 up to h - h/4 back, so only the top and bottom quarters stay
                // blurred. Example: h 10 restores rows 2 to 7.
                System.arraycopy(original, h / 4 * w, p, h / 4 * w, (h - h / 4 * 2) * w);
                break;
        }
        // Always ARGB_8888, whatever src's config.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(p, 0, w, 0, 0, w, h);
        return out;
    }

    private static void grey(int[] p) {
        for (int i = 0; i < p.length; i++) {
            // The weights add up to 256, so >> 8 gives a weighted average from 0 to 255.
            int c = p[i], v = ((c >> 16 & 255) * 77 + (c >> 8 & 255) * 150 + (c & 255) * 29) >> 8;
            // Multiplying by 0x010101 puts v into R, G and B; alpha is kept.
            p[i] = c & 0xFF000000 | v * 0x010101;
        }
    }

    private static void sepia(int[] p) {
        for (int i = 0; i < p.length; i++) {
            int c = p[i], r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
            // The sums can exceed 255 (white gives 344 for red), so each channel is capped.
            p[i] = c & 0xFF000000 | Math.min(255, (r * 393 + g * 769 + b * 189) / 1000) << 16
                    | Math.min(255, (r * 349 + g * 686 + b * 168) / 1000) << 8
                    | Math.min(255, (r * 272 + g * 534 + b * 131) / 1000);
        }
    }

    /** p is grey already: colour-dodges it with its blurred negative. */
    private static void sketch(int[] p, int w, int h) {
        int[] q = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            // The grey image's negative, which is then blurred.
            q[i] = p[i] ^ 0xFFFFFF;
        }
        blur(q, w, h);
        for (int i = 0; i < p.length; i++) {
            int g = p[i] & 255, b = q[i] & 255;
            // Colour dodge g*255/(255-b). b 255 would divide by zero, so it maps to white.
            // Example: g 100, b 55 gives 127.
            p[i] = p[i] & 0xFF000000 | (b == 255 ? 255 : Math.min(255, g * 255 / (255 - b))) * 0x010101;
        }
    }

    /** Fills blocks of about 1/40 of the width with the colour at their centre. */
    private static void pixelate(int[] p, int w, int h) {
        // Blocks are at least 2 pixels wide. Example: width 1080 gives 27.
        int s = Math.max(2, w / 40);
        for (int y = 0; y < h; y += s) {
            for (int x = 0; x < w; x += s) {
                // The centre sample is clamped for the partial blocks at the right and bottom
                // edges.
                int c = p[Math.min(y + s / 2, h - 1) * w + Math.min(x + s / 2, w - 1)];
                for (int row = y; row < Math.min(y + s, h); row++) {
                    Arrays.fill(p, row * w + x, row * w + Math.min(x + s, w), c);
                }
            }
        }
    }

    /** A two-pass box blur, horizontal then vertical. */
    private static void blur(int[] p, int w, int h) {
        // The radius is at least 2, about 1/50 of the shorter side. Example: 1080x2400 gives 21.
        int r = Math.max(2, Math.min(w, h) / 50);
        int[] t = new int[p.length];
        // Rows first (h lines, step 1), then columns (w lines, step w). The result ends up back in
        // p.
        box(p, t, h, w, w, 1, r);
        box(t, p, w, h, 1, w, r);
    }

    /** One box pass over lines of len pixels: pixel i of line l is at l * lineStep + i * step. */
    private static void box(int[] in, int[] out, int lines, int len, int lineStep, int step, int r) {
        int d = 2 * r + 1;
        int[] s = new int[4];
        for (int l = 0; l < lines; l++) {
            int o = l * lineStep;
            Arrays.fill(s, 0);
            for (int k = -r; k <= r; k++) {
                // The first window is centred on pixel 0, with the edge pixel repeated for indices
                // below 0.
                add(s, in[o + clamp(k, 0, len - 1) * step], 1);
            }
            for (int i = 0; i < len; i++) {
                // Each channel, alpha included, is its window sum divided by d.
                out[o + i * step] = s[0] / d << 24 | s[1] / d << 16 | s[2] / d << 8 | s[3] / d;
                // Slides the window: adds the pixel entering at i+r+1 and drops the one leaving at
                // i-r. Clamping at the edges keeps the count at d.
                add(s, in[o + Math.min(i + r + 1, len - 1) * step], 1);
                add(s, in[o + Math.max(i - r, 0) * step], -1);
            }
        }
    }

    private static void add(int[] s, int c, int sign) {
        // The unsigned shift keeps alpha from 0 to 255 rather than negative.
        s[0] += sign * (c >>> 24);
        s[1] += sign * (c >> 16 & 255);
        s[2] += sign * (c >> 8 & 255);
        s[3] += sign * (c & 255);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
