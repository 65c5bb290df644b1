/*
 * Records and checks likes in the ImgObj table for the current user, who is the saved user's email
 * when someone is logged in and the device identifier otherwise. isLiked looks for a row with that
 * sid and user and is_liked set. like and unLike set the flag on the given row, write the current
 * user into it and save it. saveImage writes the bitmap a view shows as a JPEG preview.
 */
package ru.pelvaFen.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.activeandroid.query.Select;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.net.entities.User;

public final class LikeHelper {
    private LikeHelper() {
    }

    /** The saved user's email, else the device identifier. */
    private static String currentUser() {
        User user = FonApplication.getInstance().getSavedUser();
        return user != null ? user.getEmail() : FonApplication.getInstance().getIdentificator();
    }

    /**
     * A row liked under the device identifier no longer matches once a user logs in, since
     * currentUser then returns the email.
     */
    public static boolean isLiked(String sid) {
        return new Select().from(ImgObj.class).where("sid = ? and user = ? and is_liked = ?", sid, currentUser(), 1)
                .executeSingle() != null;
    }

    public static void like(Context context, ImgObj item) {
        setLiked(item, true);
    }

    public static void unLike(Context context, ImgObj item) {
        setLiked(item, false);
    }

    private static void setLiked(ImgObj item, boolean liked) {
        item.liked(liked);
        // Overwritten on every call, so unLike also moves the row to whoever is current.
        item.user = currentUser();
        item.save();
    }

    /** Writes the picture the view shows as SID.jpg into the favourites' preview folder. */
    public static void saveImage(ImageView imageView, String sid, Context context) {
        Drawable drawable = imageView.getDrawable();
        // A null drawable also fails instanceof, so an empty view writes nothing.
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }
        File file = new File(PathHelper.getImagePreviewSmallFavoriteDir(context), sid + ".jpg");
        // Quality 90; an IOException is only printed.
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
