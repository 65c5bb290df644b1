/*
 * Previews the image whose Uri arrives as intent data and lets the user set it as the wallpaper in
 * one of two modes. In fixed mode (mType 0) a zoomable TouchImageView shows the image at screen
 * height, and its listener keeps the latest matrix and rect for WallpaperHelper.setWallpaper. In
 * scroll mode (mType 1) the image is scaled to screen width, and a draggable frame selects a
 * horizontal span that setWallpaperScroll maps back to image pixels. onCreate builds the views,
 * shows fixed mode, then calls setup, which wires every menu button to an action code and replays
 * the saved mode's click. Scroll mode becomes usable only after Picasso loads the image and
 * setupFrame's background task records the real image size.
 */
package ru.pelvaFen.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.activeandroid.Cache;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.WallpaperHelper;
import ru.pelvaFen.net.PicassoHelper;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.IntentUtils;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.ui.widgets.TouchImageView;

/**
 * Extends BaseActivity, whose setupToolbar is called from onCreate; the listeners and helpers
 * below share their state through instance fields rather than passing it between calls.
 */
public class SetWallActivity extends BaseActivity {

    /**
     * View references looked up once in onCreate; the listeners registered in setup read, show and
     * hide them.
     */
    TextView mTxtSet;
    Toolbar mToolbar;
    View mOtherView;
    LinearLayout mResizePanel;
    View mSetWallFixView;
    View mSetWallNotFixView;
    TouchImageView mImageView;
    RelativeLayout mRoot;
    ImageView mImageViewScroll;
    RelativeLayout mScrollBox;
    ImageView mFrame;
    ImageView mLeftFrame;
    ImageView mRightFrame;
    LinearLayout gone_menu;
    LinearLayout menu_install;
    LinearLayout screen_both;
    LinearLayout screen_home;
    LinearLayout screen_lock;
    LinearLayout screen_double;
    LinearLayout screen_other;
    LinearLayout screen_view;

    /**
     * Rows and PRO labels of the effects submenu; setup decides which of them show from the screen
     * height and the ad and subscription flags.
     */
    LinearLayout menu_double;
    LinearLayout screen_double_grey;
    LinearLayout screen_double_sepia;
    LinearLayout screen_double_sketch;
    LinearLayout screen_double_negative;
    LinearLayout screen_double_blur;
    LinearLayout screen_double_blur_grey;
    LinearLayout screen_double_pixel;
    LinearLayout screen_double_pixel_grey;
    LinearLayout screen_double_diagonal;
    LinearLayout screen_double_out_bars;
    TextView screen_double_pro1;
    TextView screen_double_pro2;
    TextView screen_double_pro3;
    TextView screen_double_pro5;
    TextView screen_double_pro4;
    TextView screen_double_pro6;
    TextView screen_double_pro7;
    TextView screen_double_pro8;
    /**
     * True while the toolbar and resize panel are shown; each tap on the fixed image flips it
     * through OnVisible or OnInVisible.
     */
    boolean isShow = true;


    /**
     * Latest matrix reported by MatrixChangeListener; it stays null until the image view first
     * reports a change, and setWallpaper and setWallpaperScroll forward it as is.
     */
    Matrix mMatrix;

    /**
     * Latest rect reported with mMatrix; also null until the first matrix change.
     */
    RectF mRect;

    /**
     * Image Uri taken from the intent data; every decode, Picasso load, viewer intent and chooser
     * intent in this activity reads it.
     */
    private Uri mUri;

    /**
     * Current mode, 0 for fixed and 1 for scroll; each menu handler uses it to pick setWallpaper
     * or setWallpaperScroll, and it is also forwarded to WallpaperHelper.
     */
    private int mType = 0;
    /**
     * Static and final, so the real screen size is read only once, when the class is initialised
     * from Cache.getContext(), and later changes to the display are not picked up.
     */
    private static final int REL_HEIGHT = SettingsPref.getRealScreenHeight(Cache.getContext());
    private static final int REL_WIDTH = SettingsPref.getRealScreenWidth(Cache.getContext());

    /**
     * Set at the start of setupScrollImageView so scroll mode is built only once per activity
     * instance, even if the user switches modes repeatedly or that setup fails.
     */
    boolean isScrolledSettup = false;

    /**
     * Intent extra key for the crop value, which setupFixView reads (defaulting to 0) and hands to
     * setZoomMaxHeight.
     */
    private static final String EXTRA_CROP = "crop";

    /**
     * Starts this activity with the image Uri as intent data plus the crop value and the
     * downActivity flag. downActivity later decides whether SettingsHelper.isSaveFile controls
     * saving the file or saving is always requested.
     */
    public static void open(Context context, Uri path, int crop, boolean downActivity) {
        Intent intent = new Intent(context, SetWallActivity.class);
        intent.setData(path);
        intent.putExtra(EXTRA_CROP, crop);
        intent.putExtra("downActivity", downActivity);
        Log.d("SetWallDown", "" + path);

        context.startActivity(intent);
    }

    /**
     * Lays the content out under a translucent status bar. The view below the action bar is padded
     * by the action bar height plus the status bar height, so its content starts below both.
     */
    protected void setStatusBarTranslucent() {
        View viewUnder = findViewById(R.id.bellow_actionbar);
        if (viewUnder != null) {
            int topPadding = DisplayUtils.getStatusBarHeight(this);
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true);
            // Turns the resolved actionBarSize attribute into pixels for the current display
            // metrics.
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

            viewUnder.setPadding(0, actionBarHeight + topPadding, 0, 0);
        }
        View fakeStatusBar = findViewById(R.id.fake_status_bar);
        // The fake status bar strip is shown only below API 22 or on MIUI, and it is then sized to
        // the real status bar height; everywhere else it is removed from layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !SettingsPref.isMIUI(this)) {
            fakeStatusBar.setVisibility(View.GONE);
        } else  {
            fakeStatusBar.setVisibility(View.VISIBLE);
            fakeStatusBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.getStatusBarHeight(this)));
        }
        Window window = getWindow();
        // With a translucent status bar the window draws beneath it, which is why this padding and
        // the toolbar margin set in onCreate both add the status bar height.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // The first child of the content frame from activity_test becomes the parent, and
        // activity_set_wall is inflated and attached into it.
        ViewGroup parent = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        LayoutInflater.from(this).inflate(R.layout.activity_set_wall, parent, true);

        // setNavigationBarColor exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setNavigationBarColor(getResources().getColor(R.color.primaryDarkTheme));
        }
        setStatusBarTranslucent();

        mToolbar = findViewById(R.id.toolbar);
        mTxtSet = findViewById(R.id.action_bar_title);
        mOtherView =  findViewById(R.id.set_other);
        mResizePanel = findViewById(R.id.rezise_panel);
        mSetWallFixView = findViewById(R.id.set_wall_fix);
        mSetWallNotFixView = findViewById(R.id.set_wall_notfix);
        mImageView = findViewById(R.id.image);
        mRoot = findViewById(R.id.root);
        mImageViewScroll = findViewById(R.id.image_scroll);
        mScrollBox = findViewById(R.id.scroll_type);
        mFrame = findViewById(R.id.frame);
        mLeftFrame = findViewById(R.id.left_frame);
        mRightFrame = findViewById(R.id.right_frame);
        gone_menu = findViewById(R.id.gone_menu);
        menu_install = findViewById(R.id.menu_install);
        screen_both = findViewById(R.id.screen_both);
        screen_home = findViewById(R.id.screen_home);
        screen_lock = findViewById(R.id.screen_lock);
        screen_double = findViewById(R.id.screen_double);
        screen_other = findViewById(R.id.screen_other);
        screen_view = findViewById(R.id.screen_view);

        menu_double = findViewById(R.id.menu_double);
        screen_double_grey = findViewById(R.id.screen_double_grey);
        screen_double_sepia = findViewById(R.id.screen_double_sepia);
        screen_double_sketch = findViewById(R.id.screen_double_sketch);
        screen_double_negative = findViewById(R.id.screen_double_negative);
        screen_double_blur = findViewById(R.id.screen_double_blur);
        screen_double_blur_grey = findViewById(R.id.screen_double_blur_grey);
        screen_double_pixel = findViewById(R.id.screen_double_pixel);
        screen_double_pixel_grey = findViewById(R.id.screen_double_pixel_grey);
        screen_double_diagonal = findViewById(R.id.screen_double_diagonal);
        screen_double_out_bars = findViewById(R.id.screen_double_out_bars);

        screen_double_pro1 = findViewById(R.id.screen_double_pro1);
        screen_double_pro2 = findViewById(R.id.screen_double_pro2);
        screen_double_pro3 = findViewById(R.id.screen_double_pro3);
        screen_double_pro5 = findViewById(R.id.screen_double_pro5);
        screen_double_pro4 = findViewById(R.id.screen_double_pro4);
        screen_double_pro6 = findViewById(R.id.screen_double_pro6);
        screen_double_pro7 = findViewById(R.id.screen_double_pro7);
        screen_double_pro8 = findViewById(R.id.screen_double_pro8);

        // Pushes the toolbar down by the status bar height by editing its existing layout params
        // in place, because the translucent status bar overlaps the top of the window.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
        layoutParams.setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        setupToolbar(mToolbar);

        // Makes the fixed image view exactly as tall as the physical screen, so its visible area
        // matches the wallpaper height.
        mImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, REL_HEIGHT));
        mImageView.setDisableDoubleTap(true);
        mUri = getIntent().getData();
        // Builds the fixed view first; setup later clicks the saved mode, so in fixed mode
        // setupFixView runs a second time.
        showFixedType();
        setup();

        // Flips the immersive and hide-navigation flags once, only on versions above KITKAT.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            toggleHideyBar();
        }
    }


    /**
     * Registers every click handler, and the layout rules that depend on the device, the screen
     * height and the ad state, then applies the saved mode through performClick.
     */
    private void setup() {

        // Keeps mMatrix and mRect current as the user pans and zooms, so a later setWallpaper call
        // sends the latest transform.
        mImageView.setOnMatrixChangeListener(new MatrixChangeListener());

        // On Xiaomi devices only the home target and the "other" chooser row remain; on all other
        // devices the "other" row is hidden instead.
        if (SettingsPref.isXiaomi(this)) {
            screen_both.setVisibility(View.GONE);
            screen_lock.setVisibility(View.GONE);
            screen_double.setVisibility(View.GONE);
        } else {
            screen_other.setVisibility(View.GONE);
        }

        // Acts as a dismiss overlay: on API 24 and above a tap hides the install menu, the effects
        // menu and the overlay itself; below API 24 the tap does nothing.
        gone_menu.setOnClickListener(view -> {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                menu_install.setVisibility(View.INVISIBLE);
                gone_menu.setVisibility(View.INVISIBLE);
                menu_double.setVisibility(View.INVISIBLE);
            }
        });
        // Установка
        mTxtSet.setOnClickListener(view -> {
            // From API 24 the title opens the target menu; older versions have no menu and set the
            // wallpaper straight away with action code 0.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                menu_install.setVisibility(View.VISIBLE);
                gone_menu.setVisibility(View.VISIBLE);
            } else {
                if (mType == 0) {
                    setWallpaper(0);
                } else {
                    setWallpaperScroll(0);
                }
            }
        });
        // Target buttons pass code 0 (screen_both), 1 (screen_home) or 2 (screen_lock) to the
        // setter for the current mode. Because the menu is visible when tapped, the visibility
        // toggle afterwards hides it, even if the setter returned early for lack of an image.
        screen_both.setOnClickListener(view -> {
            if (mType == 0) {
                setWallpaper(0);
            } else {
                setWallpaperScroll(0);
            }
            if (menu_install.isShown()) {
                menu_install.setVisibility(View.INVISIBLE);
            } else {
                menu_install.setVisibility(View.VISIBLE);
            }
        });
        screen_home.setOnClickListener(view -> {
            if (mType == 0) {
                setWallpaper(1);
            } else {
                setWallpaperScroll(1);
            }
            if (menu_install.isShown()) {
                menu_install.setVisibility(View.INVISIBLE);
            } else {
                menu_install.setVisibility(View.VISIBLE);
            }
        });
        screen_lock.setOnClickListener(view -> {
            if (mType == 0) {
                setWallpaper(2);
            } else {
                setWallpaperScroll(2);
            }
            if (menu_install.isShown()) {
                menu_install.setVisibility(View.INVISIBLE);
            } else {
                menu_install.setVisibility(View.VISIBLE);
            }
        });
        // Opens the image in an external viewer with read permission granted; if startActivity
        // throws, for example when no app handles the Uri, it falls back to the system "set as"
        // chooser.
        screen_view.setOnClickListener(view -> {
            if (menu_install.isShown()) {
                menu_install.setVisibility(View.INVISIBLE);
            } else {
                menu_install.setVisibility(View.VISIBLE);
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception e) {
                requestSetWallpaper(mUri);
                e.printStackTrace();
            }
        });
        // Hands the image to the system chooser, then toggles (in practice hides) the install
        // menu.
        screen_other.setOnClickListener(view -> {
            requestSetWallpaper(mUri);
            if (menu_install.isShown()) {
                menu_install.setVisibility(View.INVISIBLE);
            } else {
                menu_install.setVisibility(View.VISIBLE);
            }
        });
        // Replaces the target menu with the effects submenu.
        screen_double.setOnClickListener(view -> {
            menu_install.setVisibility(View.INVISIBLE);
            menu_double.setVisibility(View.VISIBLE);
        });

        // Hides effects according to the real screen height: below 1200 px blur-grey and
        // pixel-grey go, and below 1400 px diagonal and out-bars go too. A 1280 px screen, for
        // example, keeps both grey effects but loses diagonal and out-bars.
        if (REL_HEIGHT < 1200){
            screen_double_blur_grey.setVisibility(View.GONE);
            screen_double_pixel_grey.setVisibility(View.GONE);
        }
        if (REL_HEIGHT < 1400){
            screen_double_diagonal.setVisibility(View.GONE);
            screen_double_out_bars.setVisibility(View.GONE);
        }

        // Grey (code 11) and sepia (code 12) are wired the same way whatever the ad state, and
        // each closes the effects menu afterwards.
        screen_double_grey.setOnClickListener(view -> {
            if (mType == 0) {
                setWallpaper(11);
            } else {
                setWallpaperScroll(11);
            }
            if (menu_double.isShown()) {
                menu_double.setVisibility(View.INVISIBLE);
            }
        });

        screen_double_sepia.setOnClickListener(view -> {
            if (mType == 0) {
                setWallpaper(12);
            } else {
                setWallpaperScroll(12);
            }
            if (menu_double.isShown()) {
                menu_double.setVisibility(View.INVISIBLE);
            }
        });

                // Effects beyond grey and sepia are available only to users without ads; others are sent to the PRO app
                if (FonApplication.AD_SHOW != 0 || FonApplication.AD_STOP != 0 || FonApplication.SUBSCRIBED_STATUS != 0) {

                    // In this branch the PRO labels are hidden and every remaining effect row
                    // calls the real setter.
                    screen_double_pro1.setVisibility(View.GONE);
                    screen_double_pro2.setVisibility(View.GONE);
                    screen_double_pro3.setVisibility(View.GONE);
                    screen_double_pro4.setVisibility(View.GONE);
                    screen_double_pro5.setVisibility(View.GONE);
                    screen_double_pro6.setVisibility(View.GONE);
                    screen_double_pro7.setVisibility(View.GONE);
                    screen_double_pro8.setVisibility(View.GONE);

                    // Codes 13 to 20 follow the same pattern: sketch, negative, blur, blur-grey,
                    // pixel, pixel-grey, diagonal and out-bars each pass their own code to the
                    // mode's setter and then close the effects menu.
                    screen_double_sketch.setOnClickListener(view -> {
                        if (mType == 0) {
                            setWallpaper(13);
                        } else {
                            setWallpaperScroll(13);
                        }
                        if (menu_double.isShown()) {
                            menu_double.setVisibility(View.INVISIBLE);
                        }
                    });

                    screen_double_negative.setOnClickListener(view -> {
                        if (mType == 0) {
                            setWallpaper(14);
                        } else {
                            setWallpaperScroll(14);
                        }
                        if (menu_double.isShown()) {
                            menu_double.setVisibility(View.INVISIBLE);
                        }
                    });

                    screen_double_blur.setOnClickListener(view -> {
                        if (mType == 0) {
                            setWallpaper(15);
                        } else {
                            setWallpaperScroll(15);
                        }
                        if (menu_double.isShown()) {
                            menu_double.setVisibility(View.INVISIBLE);
                        }
                    });

                    screen_double_blur_grey.setOnClickListener(view -> {
                        if (mType == 0) {
                            setWallpaper(16);
                        } else {
                            setWallpaperScroll(16);
                        }
                        if (menu_double.isShown()) {
                            menu_double.setVisibility(View.INVISIBLE);
                        }
                    });

                    screen_double_pixel.setOnClickListener(view -> {
                        if (mType == 0) {
                            setWallpaper(17);
                        } else {
                            setWallpaperScroll(17);
                        }
                        if (menu_double.isShown()) {
                            menu_double.setVisibility(View.INVISIBLE);
                        }
                    });

                    screen_double_pixel_grey.setOnClickListener(view -> {
                        if (mType == 0) {
                            setWallpaper(18);
                        } else {
                            setWallpaperScroll(18);
                        }
                        if (menu_double.isShown()) {
                            menu_double.setVisibility(View.INVISIBLE);
                        }
                    });

                    screen_double_diagonal.setOnClickListener(view -> {
                        if (mType == 0) {
                            setWallpaper(19);
                        } else {
                            setWallpaperScroll(19);
                        }
                        if (menu_double.isShown()) {
                            menu_double.setVisibility(View.INVISIBLE);
                        }
                    });

                    screen_double_out_bars.setOnClickListener(view -> {
                        if (mType == 0) {
                            setWallpaper(20);
                        } else {
                            setWallpaperScroll(20);
                        }
                        if (menu_double.isShown()) {
                            menu_double.setVisibility(View.INVISIBLE);
                        }
                    });

                } else {
                    // When ConfigHelper.isShowPRO() is false the PRO-only rows are removed from
                    // layout. Otherwise they stay visible, and each one opens the store page for
                    // the app id returned by ConfigHelper.getPro() instead of applying an effect.
                    if (!ConfigHelper.isShowPRO()){
                    screen_double_sketch.setVisibility(View.GONE);
                    screen_double_negative.setVisibility(View.GONE);
                    screen_double_blur.setVisibility(View.GONE);
                    screen_double_blur_grey.setVisibility(View.GONE);
                    screen_double_pixel.setVisibility(View.GONE);
                    screen_double_pixel_grey.setVisibility(View.GONE);
                    screen_double_diagonal.setVisibility(View.GONE);
                    screen_double_out_bars.setVisibility(View.GONE);
                    }
                    screen_double_sketch.setOnClickListener(view -> {
                        IntentUtils.openAppInMarket(SetWallActivity.this, ConfigHelper.getPro(), false);
                    });
                    screen_double_negative.setOnClickListener(view -> {
                        IntentUtils.openAppInMarket(SetWallActivity.this, ConfigHelper.getPro(), false);
                    });
                    screen_double_blur.setOnClickListener(view -> {
                        IntentUtils.openAppInMarket(SetWallActivity.this, ConfigHelper.getPro(), false);
                    });
                    screen_double_blur_grey.setOnClickListener(view -> {
                        IntentUtils.openAppInMarket(SetWallActivity.this, ConfigHelper.getPro(), false);
                    });
                    screen_double_pixel.setOnClickListener(view -> {
                        IntentUtils.openAppInMarket(SetWallActivity.this, ConfigHelper.getPro(), false);
                    });
                    screen_double_pixel_grey.setOnClickListener(view -> {
                        IntentUtils.openAppInMarket(SetWallActivity.this, ConfigHelper.getPro(), false);
                    });
                    screen_double_diagonal.setOnClickListener(view -> {
                        IntentUtils.openAppInMarket(SetWallActivity.this, ConfigHelper.getPro(), false);
                    });
                    screen_double_out_bars.setOnClickListener(view -> {
                        IntentUtils.openAppInMarket(SetWallActivity.this, ConfigHelper.getPro(), false);
                    });
                }

        // Selects fixed mode and rebuilds the fixed view, which decodes the bitmap again on every
        // tap.
        mSetWallFixView.setOnClickListener(view -> {
            mSetWallFixView.setSelected(true);
            mSetWallNotFixView.setSelected(false);
            mType = 0;
            showFixedType();
        });
        mSetWallNotFixView.setOnClickListener(view -> {
            // Allows scroll mode only for images at least as wide as they are tall, using integer
            // division of the decoded bounds. For example, 1920/1080 gives 1 and scroll mode is
            // allowed, while 1080/1920 or 1000/1001 gives 0 and a toast appears. A zero width or
            // height leaves scale at 0 and is refused too.
            BitmapFactory.Options options = getSizeImage();
            int scale = 0;
            if (options.outWidth != 0 && options.outHeight != 0) {
                scale = options.outWidth / options.outHeight;
            }
            if (scale >= 1) {
                mSetWallFixView.setSelected(false);
                mSetWallNotFixView.setSelected(true);
                mType = 1;
                showScrollType();
            } else {
                try {
                    // Any exception while building or showing the toast is caught and logged, so
                    // the tap cannot crash the activity.
                    CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), Cache.getContext().getString(R.string.not_scroll_wall), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {e.printStackTrace();}
            }
        });
        mOtherView.setOnClickListener(view -> requestSetWallpaper(mUri));
        // Taps on the fixed image toggle the toolbar and resize panel; TouchImageView double-tap
        // was disabled in onCreate.
        mImageView.setOnClickListener(v -> {
            if (isShow) {
                OnInVisible();
            } else {
                OnVisible();
            }

        });

        // Restores the saved mode through the same click path as a user tap. If the saved mode is
        // scroll but the image is portrait, the click only shows the toast and the fixed view from
        // onCreate stays, with mType still 0.
        if (SettingsPref.getSetWallType(this) == 1) {
            mSetWallNotFixView.performClick();
        } else {
            if (mSetWallFixView != null)
                mSetWallFixView.performClick();
        }
    }

    /**
     * Returns early unless the fixed image view has a drawable, REL_WIDTH is non-zero (it is a
     * divisor), setupFrame has recorded the real width and the frame exists. The frame edges are
     * then mapped from screen pixels to image pixels. For example, with a 3000 px image, REL_WIDTH
     * 1080 and a frame from 270 to 1080, left = 3000*270/1080 = 750 and right = 3000.
     */
    public void setWallpaperScroll(final int actionSetter) {

        if (!validateImageView() || REL_WIDTH == 0 || mRealImageWidth == 0 || mFrame == null) {
            return;
        }
        RectF zoomRect = new RectF();
        zoomRect.set(mFrame.getLeft(), mFrame.getTop(), mFrame.getRight(), mFrame.getBottom());
        int left = mRealImageWidth * mFrame.getLeft() / REL_WIDTH;
        int right = mRealImageWidth * mFrame.getRight() / REL_WIDTH;
        RectF visibleRect = new RectF();
        // Only the horizontal span is carried in visibleRect; its top and bottom are both 0.
        visibleRect.set(left, 0, right, 0);
        try {
            boolean isSaveFile = true;
            // Saving is always requested unless the activity was opened with downActivity true, in
            // which case the user setting decides.
            boolean down = getIntent().getBooleanExtra("downActivity", false);
            if (down)
                isSaveFile = SettingsHelper.isSaveFile(this);
            // The activity is finished before the helper runs, and the helper still receives this
            // as its context; the result callback is empty, so the outcome is not reported back
            // here.
            finish();

            WallpaperHelper.setWallpaperScroller(this, mUri, mType, mMatrix, visibleRect,
                    mImageView.getCurrentZoom(), zoomRect, flag -> {
                    }, actionSetter, isSaveFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void OnVisible() {
        isShow = true;
        mToolbar.setVisibility(View.VISIBLE);
        mResizePanel.setVisibility(View.VISIBLE);
    }

    public void OnInVisible() {

        // GONE rather than INVISIBLE lets the layout reclaim the toolbar and panel space while
        // they are hidden.
        mToolbar.setVisibility(View.GONE);
        mResizePanel.setVisibility(View.GONE);
        isShow = false;
    }

    /**
     * Checks mImageView, the fixed-mode view, in both modes. If it has no drawable yet it shows a
     * "wait" toast; the validity check sits outside the try, so the result is still correct even
     * if the toast fails.
     */
    public boolean validateImageView() {

        boolean isValid = false;
        try {
            if (mImageView.getDrawable() == null) {
                CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), "Please, wait for image load", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {e.printStackTrace();}
        if (mImageView.getDrawable() != null) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Fixed-mode counterpart: it passes the zoomed rect, the last matrix and rect from
     * MatrixChangeListener (null if the user never moved the image) and the current zoom, after
     * the same save-flag and finish steps as the scroll version.
     */
    public void setWallpaper(final int actionSetter) {

        if (!validateImageView()) {
            return;
        }

        try {
            boolean isSaveFile = true;
            boolean down = getIntent().getBooleanExtra("downActivity", false);
            if (down)
                isSaveFile = SettingsHelper.isSaveFile(this);
            finish();

            WallpaperHelper.setWallpaper(this, mUri, mType, mImageView.getZoomedRect(), mMatrix,
                    mRect, mImageView.getCurrentZoom(), flag -> {
                    }, actionSetter, isSaveFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a "set as wallpaper" intent for the system chooser. From Android Q the Uri is passed
     * unchanged. Earlier versions wrap its path (or the whole string when getPath is null) in a
     * FileProvider Uri under the authority app string + ".fileprovider". Any failure, for example
     * a path outside the provider roots, ends in a "no options" toast.
     */
    private void requestSetWallpaper(Uri uri) {


        if (uri == null) {
            return;
        }
        try {
            Intent requestSetWallpaperIntent = IntentUtils.createIntentSetWallpaper(
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                            uri :
                            FileProvider.getUriForFile(this, getString(R.string.app) + ".fileprovider",
                                    new File(uri.getPath() != null ? uri.getPath() : uri.toString())));
            requestSetWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(requestSetWallpaperIntent, getString(R.string.set_as)));
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                CustomToast.makeText(FonApplication.getInstance().getApplicationContext(),
                        getString(R.string.no_options), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * XOR flips the hide-navigation and immersive flags instead of setting them. Called once from
     * onCreate it turns both on from the default state, and a second call would turn them off
     * again.
     */
    public final void toggleHideyBar() {

        // The UI options currently enabled are represented by a bitfield.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    public void showScrollType() {

        // The fixed image view is removed from layout while scroll mode shows; the scroll view is
        // built only on the first switch.
        mScrollBox.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.GONE);
        if (!isScrolledSettup)
            setupScrollImageView();
    }

    /**
     * Always reruns setupFixView, so every switch back to fixed mode decodes and lays out the
     * image again.
     */
    public void showFixedType() {

        mScrollBox.setVisibility(View.GONE);
        mImageView.setVisibility(View.VISIBLE);
        setupFixView();
    }

    /**
     * Decodes a bitmap sampled for the screen size and works out its width once scaled to screen
     * height, which setZoomMaxHeight needs later. If decoding throws, it falls back to
     * setImageURI; an OutOfMemoryError there shows a toast and finishes the activity.
     */
    private void setupFixView() {

        int imageWidth = REL_WIDTH;
        try {

            Bitmap bitmap = WallpaperHelper.decodeSampledBitmapFromResource(mUri, this, REL_WIDTH, REL_HEIGHT, 1);
            mImageView.setImageBitmap(bitmap);
            // For a 1000x2000 bitmap and REL_HEIGHT 1920, scale is 0.96 and imageWidth becomes
            // 960.
            float scale = (float) REL_HEIGHT / bitmap.getHeight();
            imageWidth = (int) (bitmap.getWidth() * scale);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // On this fallback path imageWidth stays REL_WIDTH, so the zoom calculation below
                // adds no extra height.
                mImageView.setImageURI(mUri);
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
                try {
                    CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), Cache.getContext().getString(R.string.OutOfMemoryError), Toast.LENGTH_LONG).show();
                } catch (Exception e2) {e2.printStackTrace();}
                finish();
            }
        }

        // Caps pinch zoom at four times.
        mImageView.setMaxZoom(4f);
        mImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, REL_HEIGHT));

        final int finalImageWidth = imageWidth;
        // Waits for the first layout pass so the view has real dimensions before it is given zoom
        // limits; the listener removes itself first so later layouts do not reapply them.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int maxZoomHeight = REL_HEIGHT;
                    // A narrower image needs a proportionally taller zoom limit to fill the width.
                    // For example, with finalImageWidth 540 and REL_WIDTH 1080 the limit becomes
                    // 2 x REL_HEIGHT. A width of 0 is skipped to avoid dividing by zero.
                    if (finalImageWidth < REL_WIDTH && finalImageWidth != 0) {
                        maxZoomHeight = (int) ((float) REL_WIDTH / finalImageWidth * REL_HEIGHT);

                    }
                    // Passes the crop extra, or 0 when the intent lacks it.
                    mImageView.setZoomMaxHeight(maxZoomHeight, finalImageWidth,
                            (getIntent() != null ? getIntent().getIntExtra(EXTRA_CROP, 0) : 0));
                } else {
                    // Before Lollipop the status bar height is subtracted from the usable zoom
                    // height.
                    mImageView.setZoomMaxHeight(REL_HEIGHT - DisplayUtils.getStatusBarHeight(SetWallActivity.this),
                            finalImageWidth, (getIntent() != null ? getIntent().getIntExtra(EXTRA_CROP, 0) : 0));
                }
            }
        });

    }


    /**
     * Scales the image to the display width while keeping its aspect ratio. For example, a
     * 3000x2000 image on a 1080 px wide display gives scale 0.36 and height 720. A zero width
     * leaves scale and height at 0, which avoids a division by zero.
     */
    private void setupScrollImageView() {
        try {
            isScrolledSettup = true;

            BitmapFactory.Options options = getSizeImage();
            Point displaySize = DisplayUtils.getDisplaySize(Cache.getContext());
            int screenWidth = displaySize.x;
            int width = options.outWidth;
            float scale = 0;
            if (width != 0) {
                scale = screenWidth / (float) width;
            }
            int height = (int) (options.outHeight * scale);

            // NO_CACHE makes Picasso skip its memory-cache lookup and load from the Uri. On
            // success setupFrame builds the selection frame; on error a centred toast says the
            // wallpaper cannot be set.
            PicassoHelper.getInstance().getPicasso().load(mUri).memoryPolicy(MemoryPolicy.NO_CACHE).resize(screenWidth, height).into(mImageViewScroll, new Callback() {
                @Override
                public void onSuccess() {
                    setupFrame();
                }

                @Override
                public void onError() {
                    Toast toast = CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), Cache.getContext().getString(R.string.not_install_wall), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 50);
                    toast.show();
                }
            });
            // This layout listener only detaches itself on the first layout.
            mImageViewScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    mImageViewScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } catch (OutOfMemoryError | Exception e) {
            try {
                Toast toast = CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.OutOfMemoryError), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Reads the full image size off the main thread, then sizes the scroll image and the frame on
     * the UI thread. Setting mRealImageWidth here is what lets setWallpaperScroll run at all.
     */
    private void setupFrame() {


        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                BitmapFactory.Options options = getSizeImage();
                mRealImageWidth = options.outWidth;
                mRealImageHeight = options.outHeight;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mFrame.setVisibility(View.VISIBLE);
                // Worked example: a 3000x2000 image with REL_WIDTH 1080 and REL_HEIGHT 1920.
                // widthRatio is about 2.78, imgHeight is 720, and frameWidth is
                // 720*1080/1920 = 405, so the frame ends up 810 px wide.
                float widthRatio = ((float) mRealImageWidth / REL_WIDTH);
                int imgHeight = (int) (mRealImageHeight / widthRatio);
                int frameWidth = (int) ((float) imgHeight * REL_WIDTH / REL_HEIGHT);

                // The scroll image takes the scaled height, and the frame is as tall as the image
                // and twice frameWidth wide.
                mImageViewScroll.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgHeight));
                mFrame.setLayoutParams(new RelativeLayout.LayoutParams(frameWidth * 2, imgHeight));

                // Lets the user drag the frame horizontally. On ACTION_DOWN it stores the offset
                // between the finger's raw X and the frame's left margin. On ACTION_MOVE it places
                // the frame at that offset, clamped between 0 and REL_WIDTH minus the frame width,
                // and resizes the side shades to match.
                mFrame.setOnTouchListener(new View.OnTouchListener() {

                    final float dX = 0;
                    final float dY = 0;
                    float prevDx = 0;
                    float prevDy = 0;
                    float startX = 0;
                    float startY = 0;
                    // Distance from the finger to the frame's left edge at touch-down, so dragging
                    // keeps that distance instead of snapping the edge to the finger.
                    private int _xDelta;

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                        final int x = (int) event.getRawX();
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)
                                        view.getLayoutParams();
                                _xDelta = x - lParams.leftMargin;
                                startX = event.getRawX() - prevDx;
                                startY = event.getY() - prevDy;
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                prevDx = dX;
                                prevDy = dY;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                                RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) mLeftFrame.getLayoutParams();
                                RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) mRightFrame.getLayoutParams();

                                // With REL_WIDTH 1080 and an 810 px frame, the margin is limited
                                // to 0..270, so dragging to 400 pins it at 270.
                                layoutParams.leftMargin = Math.max(x - _xDelta, 0);
                                if (layoutParams.leftMargin + mFrame.getWidth() > REL_WIDTH) {
                                    layoutParams.leftMargin = REL_WIDTH - mFrame.getWidth();
                                }
                                view.setLayoutParams(layoutParams);

                                // The left shade covers everything left of the frame, so its width
                                // equals the frame's left margin.
                                leftParams.leftMargin = 0;
                                leftParams.rightMargin = REL_WIDTH - layoutParams.rightMargin - layoutParams.width;
                                leftParams.height = layoutParams.height;
                                leftParams.width = layoutParams.leftMargin;
                                mLeftFrame.setLayoutParams(leftParams);

                                // The right shade fills the remainder and is placed at its right
                                // edge. For example, margin 100 with an 810 px frame gives a width
                                // of 1080-100-810 = 170, starting at 910.
                                rightParams.rightMargin = 0;
                                rightParams.height = layoutParams.height;
                                rightParams.width = REL_WIDTH - layoutParams.leftMargin - layoutParams.width;
                                rightParams.leftMargin = REL_WIDTH - rightParams.width;

                                mRightFrame.setLayoutParams(rightParams);
                                break;

                        }
                        // Returning true consumes ACTION_DOWN, which is required to keep receiving
                        // the MOVE and UP events of the gesture.
                        return true;
                    }
                });
                // Shades the areas either side of the frame in its starting position, before any
                // drag.
                updateFrames();
            }
        }.execute();
    }


    /**
     * Same shade geometry as the drag handler, driven by the frame's current params. For a new
     * frame with margin 0 and width 810 on a 1080 px screen, the left shade is 0 wide and the
     * right shade is 270 wide, starting at 810.
     */
    private void updateFrames() {

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFrame.getLayoutParams();
        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) mLeftFrame.getLayoutParams();
        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) mRightFrame.getLayoutParams();

        leftParams.leftMargin = 0;
        leftParams.rightMargin = REL_WIDTH - layoutParams.rightMargin - layoutParams.width;
        leftParams.height = layoutParams.height;
        leftParams.width = layoutParams.leftMargin;
        mLeftFrame.setLayoutParams(leftParams);

        rightParams.rightMargin = 0;
        rightParams.height = layoutParams.height;
        rightParams.width = REL_WIDTH - layoutParams.leftMargin - layoutParams.width;
        rightParams.leftMargin = REL_WIDTH - rightParams.width;

        mRightFrame.setLayoutParams(rightParams);

    }


    /**
     * Reads only the image dimensions: inJustDecodeBounds fills outWidth and outHeight without
     * allocating pixels. A missing file is logged and not rethrown, and the stream is closed when
     * it was opened. Callers check for a zero width or height before dividing.
     */
    public BitmapFactory.Options getSizeImage() {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream inputStream = null;

        try {
            inputStream = FonApplication.getInstance().getContentResolver().openInputStream(mUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.decodeStream(inputStream, null, options);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return options;
    }


    public interface IWallpaperListener {

        void wallpaperIsSet(boolean succeed);
    }

    /**
     * Full-resolution image size set by setupFrame's background task; it stays 0 until that task
     * finishes, which setWallpaperScroll checks before mapping the frame.
     */
    private int mRealImageWidth;
    private int mRealImageHeight;

    /**
     * Inner class, so each callback writes straight into the activity's mMatrix and mRect.
     */
    public class MatrixChangeListener implements TouchImageView.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect, Matrix matrix) {

            // Both objects are stored as received and read later by the wallpaper setters.
            mMatrix = matrix;
            mRect = rect;
        }
    }
}
