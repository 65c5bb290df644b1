package ru.pelvaFen.helpers;

import android.content.Context;

import java.io.File;

public final class PathHelper {
    private PathHelper() {
    }

    /** The folder of the liked images' small previews, made when missing. */
    public static String getImagePreviewSmallFavoriteDir(Context context) {
        // Each call also creates the folder. mkdirs() returns false when it already exists.
        File dir = new File(context.getExternalFilesDir(null), "favorite");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
