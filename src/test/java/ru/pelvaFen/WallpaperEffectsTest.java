package ru.pelvaFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import ru.pelvaFen.helpers.WallpaperHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEffectsTest {
    static final int W = 80, A = Color.rgb(200, 60, 40), B = Color.rgb(30, 90, 220); // greys 99 and 86

    static boolean grey(int c) {
        return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
    }

    @Test
    public void eachEffectFollowsItsRuleAndGivesItsOwnPicture() {
        int[] src = new int[W * W];
        for (int i = 0; i < src.length; i++) src[i] = (i % W * (i % W) + i / W) % 3 == 0 ? A : B;
        Bitmap bitmap = Bitmap.createBitmap(W, W, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(src, 0, W, 0, 0, W, W);
        int[][] out = {src, null, null, null, null, null, null, null, null, null, null};
        for (int code = 11; code <= 20; code++) {
            int[] p = out[code - 10] = new int[W * W];
            WallpaperHelper.applyEffect(bitmap, code).getPixels(p, 0, W, 0, 0, W, W);
            for (int i = 0; i < code - 10; i++) assertFalse(code + " = " + (i + 10), Arrays.equals(p, out[i]));
            int r = Color.red(p[W * W / 2 + W / 2]);
            for (int i = 0; i < p.length; i++) {
                int c = p[i], block = (i / W | 1) * W + (i % W | 1); // centre of its 2 x 2 block
                if (code == 11 || code == 13 || code == 16 || code == 18) assertTrue(code + " grey", grey(c));
                if (code == 12) assertTrue("sepia", Color.red(c) >= Color.green(c) && Color.green(c) >= Color.blue(c));
                if (code == 13) assertTrue("sketch lightens", Color.red(c) >= Color.red(out[1][i]));
                if (code == 14) assertEquals("negative", src[i] ^ 0xFFFFFF, c);
                if (code == 17) assertEquals("pixel", src[block], c);
                if (code == 18) assertEquals("grey pixel", p[block], c);
            }
            if (code == 15) assertTrue("blur mixes", r > 30 && r < 200 && !grey(p[W * W / 2]));
            if (code == 16) assertTrue("grey blur mixes", r > 86 && r < 99);
            if (code == 19) assertTrue("diagonal", p[W - 1] == src[W - 1] && grey(p[W * (W - 1)]));
            if (code == 20) {
                int q = W * W / 4;
                assertArrayEquals("sharp middle", Arrays.copyOfRange(src, q, 3 * q), Arrays.copyOfRange(p, q, 3 * q));
                assertFalse("blurred bars", Arrays.equals(src, p));
            }
        }
    }
}
