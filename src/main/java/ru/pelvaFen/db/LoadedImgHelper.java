package ru.pelvaFen.db;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.query.Select;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.PathUtils;

public final class LoadedImgHelper {
    private static final String EXT = ".jpg";

    private LoadedImgHelper() {
    }

    /**
     * Brings the database in step with the download folder: each SID.jpg there has a row marked
     * downloaded, and a row whose file is gone is marked not downloaded.
     */
    public static void startCheckingDownloaded(Context context) {
        Set<String> sids = new HashSet<>();
        // listFiles() returns null on an I/O error. The loop then sees no files, and every
        // downloaded row is reset below.
        File[] files = new File(PathUtils.getDownloadedPath()).listFiles();
        for (File file : files != null ? files : new File[0]) {
            String name = file.getName();
            if (file.isFile() && name.endsWith(EXT)) {
                // Strips the extension, so "abc.jpg" gives sid "abc".
                String sid = name.substring(0, name.length() - EXT.length());
                sids.add(sid);
                // Matched by sid alone, whatever its user, and executeSingle takes one row.
                ImgObj item = new Select().from(ImgObj.class).where("sid = ?", sid).executeSingle();
                if (item == null) {
                    item = new ImgObj();
                    item.sid = sid;
                }
                // Saves only when the flag changes, not once per file.
                if (!item.is_downloaded) {
                    item.setIs_downloaded(true);
                    item.save();
                }
            }
        }
        // Runs after the scan, so sids already holds every file on disk.
        for (ImgObj item : new Select().from(ImgObj.class).where("is_downloaded = ?", 1).execute()) {
            if (!sids.contains(item.getSid())) {
                item.setIs_downloaded(false);
                item.save();
            }
        }
    }

    /** Deletes the downloaded file, marks the row not downloaded, then runs callback on the main thread. */
    public static void deleteDownload(Context context, ImgObj item, Runnable callback) {
        // The row is marked not downloaded whatever delete() returns.
        new File(PathUtils.getDownloadedPath(), item.getSid() + EXT).delete();
        item.setIs_downloaded(false);
        item.save();
        // Posted, so the callback runs on the main thread even when this method is called from a
        // worker.
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Deletes the image's row when it is neither downloaded nor liked. */
    public static void deleteImage(String sid, Context context) {
        ImgObj item = new Select().from(ImgObj.class).where("sid = ?", sid).executeSingle();
        // A row that is still downloaded or liked is kept.
        if (item != null && !item.is_downloaded && !item.is_liked) {
            item.delete();
        }
    }
}
