/*
 * Builds one Picasso lazily on the first getPicasso and returns it after that. Both the instance
 * and the Picasso are made under synchronized, so parallel first calls share them.
 */
package ru.pelvaFen.net;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import ru.pelvaFen.FonApplication;

/** One Picasso that loads through HttpHelper's okhttp client (so with its User-Agent). */
public class PicassoHelper {

    private static PicassoHelper sInstance;
    private Picasso mPicasso;

    public static synchronized PicassoHelper getInstance() {
        if (sInstance == null) sInstance = new PicassoHelper();
        return sInstance;
    }

    public synchronized Picasso getPicasso() {
        if (mPicasso == null) {
            mPicasso = new Picasso.Builder(FonApplication.getInstance())
                    .downloader(new OkHttpDownloader(HttpHelper.getInstance().getClient())).build();
        }
        return mPicasso;
    }
}
