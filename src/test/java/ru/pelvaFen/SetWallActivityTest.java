package ru.pelvaFen;

import static android.app.WallpaperManager.FLAG_LOCK;
import static android.app.WallpaperManager.FLAG_SYSTEM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelvaFen.TestSupport.await;
import static ru.pelvaFen.TestSupport.writeImage;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.ui.activities.SetWallActivity;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.widgets.TouchImageView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = SetWallActivityTest.Wall.class)
public class SetWallActivityTest {
    static final int RED = Color.rgb(200, 60, 40), BLUE = Color.rgb(40, 60, 200);
    final Application app = RuntimeEnvironment.getApplication();
    final File dir = FonApplication.getInstance().getExternalFilesDir(null);

    @Before
    public void setUp() {
        Wall.set.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FonApplication.AD_SHOW = FonApplication.AD_STOP = FonApplication.SUBSCRIBED_STATUS = 0;
    }

    SetWallActivity open(File f, boolean down) {
        SetWallActivity.open(Robolectric.setupActivity(Activity.class), Uri.fromFile(f), 0, down);
        Intent i = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SetWallActivity.class, i).setup().get();
    }

    static void tap(SetWallActivity a, int... ids) {
        for (int id : ids) {
            assertTrue(a.findViewById(id).performClick());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records what is set: 4.18.1's ShadowWallpaperManager needs the SDK 36 WallpaperDescription. */
    @Implements(WallpaperManager.class)
    public static class Wall {
        static final Map<Integer, Bitmap> set = new HashMap<>();

        @Implementation
        protected int setBitmap(Bitmap b, Rect hint, boolean backup, int which) {
            set.put(which, b);
            return 1;
        }
    }

    Bitmap wall(int which) {
        return Wall.set.get(which);
    }

    void assertWall(int which, int color) {
        Bitmap b = wall(which);
        assertEquals(SettingsPref.getRealScreenWidth(app) + "x" + SettingsPref.getRealScreenHeight(app),
                b.getWidth() + "x" + b.getHeight());
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.red(color)) < 12
                && Math.abs(Color.blue(c) - Color.blue(color)) < 12);
    }

    @Test
    public void setsHomeLockAndBothAndKeepsOrDeletesTheFile() throws Exception {
        File red = writeImage(new File(dir, "red.jpg"), 600, 1300, RED);
        SetWallActivity a = open(red, false);
        // An image of the screen's shape is shown whole: no zoom beyond the least one.
        assertEquals(1f, ((TouchImageView) a.findViewById(R.id.image)).getCurrentZoom(), 0.001f);
        tap(a, R.id.action_bar_title, R.id.screen_home);
        assertWall(FLAG_SYSTEM, RED);
        assertNull(wall(FLAG_LOCK));
        tap(open(writeImage(new File(dir, "blue.jpg"), 600, 1300, BLUE), false), R.id.action_bar_title, R.id.screen_lock);
        assertWall(FLAG_LOCK, BLUE);
        assertWall(FLAG_SYSTEM, RED);
        assertTrue(red.exists());
        app.getSharedPreferences("settings", 0).edit().putBoolean(SettingsHelper.KEY_SAVE_FILE, false).commit();
        tap(open(red, true), R.id.action_bar_title, R.id.screen_both);
        assertWall(FLAG_SYSTEM, RED);
        assertWall(FLAG_LOCK, RED);
        assertFalse(red.exists());
    }

    @Test
    public void greyEffectAndProGate() throws Exception {
        File f = writeImage(new File(dir, "g.jpg"), 600, 1300, RED);
        tap(open(f, false), R.id.action_bar_title, R.id.screen_double, R.id.screen_double_grey);
        assertWall(FLAG_LOCK, RED);
        int c = wall(FLAG_SYSTEM).getPixel(300, 900);
        assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
        SetWallActivity a = open(f, false);
        tap(a, R.id.action_bar_title, R.id.screen_double, R.id.screen_double_sketch);
        assertEquals("market://details?id=" + ConfigHelper.getPro(),
                shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void scrollModeSetsTheStripUnderTheFrameAndRefusesTallImages() throws Exception {
        SetWallActivity a = open(writeImage(new File(dir, "tall.jpg"), 600, 1300), false);
        tap(a, R.id.set_wall_notfix);
        assertEquals(app.getString(R.string.not_scroll_wall), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.scroll_type).getVisibility());

        Bitmap src = Bitmap.createBitmap(2400, 800, Bitmap.Config.ARGB_8888);
        src.eraseColor(BLUE);
        new Canvas(src).drawRect(0, 0, 900, 800, new Paint() {{ setColor(RED); }});
        File wide = new File(dir, "wide.jpg");
        try (OutputStream out = new FileOutputStream(wide)) {
            src.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        a = open(wide, false);
        tap(a, R.id.set_wall_notfix);
        View frame = a.findViewById(R.id.frame);
        await(() -> frame.getVisibility() == View.VISIBLE && frame.getRight() > 0);
        int right = 2400 * frame.getRight() / SettingsPref.getRealScreenWidth(app), h = SettingsPref.getRealScreenHeight(app);
        tap(a, R.id.action_bar_title, R.id.screen_home);
        Bitmap b = wall(FLAG_SYSTEM);
        assertEquals(h, b.getHeight());
        assertEquals(right * h / 800f, b.getWidth(), 2);
        int c = b.getPixel(b.getWidth() - 1, h / 2);
        assertTrue(Integer.toHexString(c), Color.red(c) > 150 && Color.blue(c) < 100);
    }

    @Test
    public void viewAndOtherHandTheImageOn() throws Exception {
        File f = writeImage(new File(dir, "h.jpg"), 600, 1300, RED);
        SetWallActivity a = open(f, false);
        tap(a, R.id.action_bar_title, R.id.screen_view);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(f), view.getData());
        tap(a, R.id.set_other);
        Intent setAs = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(Uri.fromFile(f), setAs.getData());
    }
}
