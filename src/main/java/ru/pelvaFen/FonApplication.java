package ru.pelvaFen;

import android.app.Application;
import android.content.SharedPreferences;

import com.activeandroid.ActiveAndroid;
import com.evernote.android.job.JobManager;

import java.util.Locale;
import java.util.UUID;

import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.wallpapers.evernote.favorite.FavoriteJob;

public class FonApplication extends Application {

    /** Purchase flags. There is no billing here: they stay 0, so the PRO effects stay locked. */
    public static int SUBSCRIBED_STATUS = 0;
    public static int AD_SHOW = 0;
    public static int AD_STOP = 0;

    /** The device language, sent with a registration. */
    public static String Lang = Locale.getDefault().getLanguage();
    /** The preview size that DomainHelper puts into image URLs. */
    public static int imageQuality = 300;

    private static FonApplication sInstance;

    public static FonApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, since helpers reach the app through getInstance() and get null
        // until this line runs.
        sInstance = this;
        ActiveAndroid.initialize(this);
        // The creator returns null for every tag but FavoriteJob.TAG, so FavoriteJob is the only
        // job JobManager can build.
        JobManager.create(this).addJobCreator(tag -> FavoriteJob.TAG.equals(tag) ? new FavoriteJob() : null);
    }

    /** The user saved by the last login, or null. */
    public User getSavedUser() {
        return User.load(this);
    }

    /** A device identifier made on the first start and kept in preferences. */
    public String getIdentificator() {
        SharedPreferences prefs = getSharedPreferences("device", MODE_PRIVATE);
        String id = prefs.getString("id", null);
        // The first call stores a random UUID. apply() writes in the background, but later reads
        // in this process already see the new value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
