package ru.pelvaFen.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** An image the app knows: downloaded into the download folder, liked by a user, or both. */
@Table(name = "ImgObj")
public class ImgObj extends Model {

    /**
     * No unique constraint is declared, so lookups by sid take whichever single row comes back.
     */
    @Column(name = "sid")
    public String sid;

    /** The email of the user who liked it, or the device identifier when nobody is logged in. */
    @Column(name = "user")
    public String user;

    /**
     * Stored as 0 or 1, and queries compare it with 1.
     */
    @Column(name = "is_liked")
    public boolean is_liked;

    @Column(name = "is_downloaded")
    public boolean is_downloaded;

    /** Where the fixed crop starts across the image, in percent (0 for the centre). */
    @Column(name = "crop")
    public int crop;

    public String getSid() {
        return sid;
    }

    public void setIs_downloaded(boolean is_downloaded) {
        this.is_downloaded = is_downloaded;
    }

    /**
     * Only sets the flag; the caller must call save().
     */
    public void liked(boolean liked) {
        is_liked = liked;
    }
}
