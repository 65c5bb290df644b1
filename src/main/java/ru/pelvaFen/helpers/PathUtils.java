package ru.pelvaFen.helpers;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;

public final class PathUtils {
    private PathUtils() {
    }

    /** The folder of downloaded wallpapers, made when missing. */
    public static String getDownloadedPath() {
        // Sits under the same external files root as PathHelper's folder and is created on every
        // call.
        File dir = new File(FonApplication.getInstance().getExternalFilesDir(null), "downloaded");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A content URI for the file through the app's FileProvider, readable by other apps. */
    public static Uri getImageContentUri(Context context, File file) {
        // FileProvider throws unless this authority, the app string plus ".fileprovider", matches
        // a declared provider.
        return FileProvider.getUriForFile(context, context.getString(R.string.app) + ".fileprovider", file);
    }
}
