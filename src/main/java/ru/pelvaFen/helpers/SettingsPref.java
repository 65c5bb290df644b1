/*
 * Reads display and device facts and the saved wallpaper mode. getRealSize asks the window manager
 * for the display's full size, with the system bars included. isXiaomi checks the manufacturer,
 * while isMIUI reads a system property.
 */
package ru.pelvaFen.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

public final class SettingsPref {
    public static final String PREFS = "settings";
    public static final String KEY_SET_WALL_TYPE = "set_wall_type";

    private SettingsPref() {
    }

    private static Point getRealSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static int getRealScreenHeight(Context context) {
        return getRealSize(context).y;
    }

    public static int getRealScreenWidth(Context context) {
        return getRealSize(context).x;
    }

    public static boolean isXiaomi(Context context) {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True when the MIUI version property is set. */
    @SuppressLint("PrivateApi")
    public static boolean isMIUI(Context context) {
        try {
            // SystemProperties is a hidden class, so it is reached by reflection; any failure on
            // the way ends in false.
            Object name = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty((String) name);
        } catch (Exception e) {
            return false;
        }
    }

    /** The saved wallpaper mode: 0 fixed, 1 scroll. */
    public static int getSetWallType(Context context) {
        // Returns 0, the fixed mode, until a value is saved.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_SET_WALL_TYPE, 0);
    }
}
