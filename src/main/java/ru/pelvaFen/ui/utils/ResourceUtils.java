/*
 * Resolves a color resource id through ContextCompat, which covers both the older and newer
 * getColor APIs.
 */
package ru.pelvaFen.ui.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static int getColorById(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
