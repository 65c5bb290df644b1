/*
 * Screen measurements. The status bar height is read from the platform's own dimension resource,
 * the usable display size comes from the window manager, and the real resolution is taken from
 * SettingsPref.
 */
package ru.pelvaFen.ui.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import ru.pelvaFen.helpers.SettingsPref;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, and then the height is 0 instead
        // of a lookup error.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The size of the screen that apps can use. */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /** The real size of the screen, as "WIDTHxHEIGHT". */
    public static String getResolutionOfScreen(Context context) {
        return SettingsPref.getRealScreenWidth(context) + "x" + SettingsPref.getRealScreenHeight(context);
    }
}
