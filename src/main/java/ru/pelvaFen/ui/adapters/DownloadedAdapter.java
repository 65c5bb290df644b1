package ru.pelvaFen.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;
import com.turingtechnologies.materialscrollbar.ICustomAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.net.PicassoHelper;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.SetWallActivity;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;
import ru.pelvaFen.ui.settings.DomainHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.IntentUtils;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.utils.RequestInterceptor;

public class DownloadedAdapter extends AbstractDownloadAdapter<ImgObj, DownloadedAdapter.Holder>
        implements GeneralRecyclerAdapter.ClickListener, ICustomAdapter, CompoundButton.OnCheckedChangeListener {

    OkHttpClient picassoClient = new OkHttpClient();
    private static final String EXTRA_CROP = "crop";
    String pathDownloadDir = PathUtils.getDownloadedPath();
    ArrayList<String> fileUris = new ArrayList<>();
    /**
     * Folder of small favorite previews named sid + ".jpg"; bindView loads from here before
     * falling back to the network.
     */
    private final String pathFavDir;
    private final int width_item;
    private final LoadImagesListener mLoadImagesListener;
    Picasso mPicasso;
    private final int countColumn;

    public DownloadedAdapter(final Context context, LoadImagesListener loadImagesListener) {
        super(context);
        mLoadImagesListener = loadImagesListener;
        // The downloaded-image check starts when the adapter is built. onItemClick starts it again
        // when a file turns out to be missing.
        LoadedImgHelper.startCheckingDownloaded(context);
        pathFavDir = PathHelper.getImagePreviewSmallFavoriteDir(getContext());

        // Column count, used by bindView to find the last grid row.
        countColumn = context.getResources().getInteger(R.integer.count_column);


        picassoClient.networkInterceptors().add(new RequestInterceptor());
        picassoClient.interceptors().add(chain -> {
            Request originalRequest = chain.request();
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .addHeader("Connection", "Keep-Alive")
                    .build();
            return chain.proceed(requestWithUserAgent);
        });

        Point p = DisplayUtils.getDisplaySize(context);
        mPicasso  = PicassoHelper.getInstance().getPicasso();

        // Cell size worked through: a 1080 px wide screen at density 2 without a drawer layout
        // gives add = 500 px. With 3 columns, (1080 - 500) / 3 = 193 px per square cell. With a
        // drawer layout add is 0, giving 360 px. Integer division drops the remainder.
        int width = p.x;
        int add = 0;
        if (! getContext().getResources().getBoolean(R.bool.is_drawer_layout)) {
            add = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250,
                    getContext().getResources().getDisplayMetrics());
        } else {
            add = 0;
        }
        width_item = (width - add) / getContext().getResources().getInteger(R.integer.count_column);

    }


    @Override
    protected void bindView(final Holder holder, final ImgObj item, final int position) {
        // A null item is a placeholder for data not yet loaded. The listener is asked to load that
        // position, and nothing else is bound.
        if (item == null) {
            if (mLoadImagesListener != null) {
                mLoadImagesListener.loadImages(position);
            }
            return;
        }

        holder.setPosition(position);

        // c is the number of items in the last grid row. For example, 10 items in 3 columns gives
        // 10 % 3 = 1, so only position 9 gets the mAdsHeight bottom margin. With 9 items the
        // remainder is 0, so c = 3 and positions 6 to 8 get it. All other rows reset the margin to
        // 0, because holders are recycled.
        int c;
        if (getItemCount()%countColumn != 0) {
            c = getItemCount() % countColumn;
        } else {
            c = countColumn;
        }

        if (position >= getItemCount() - c) {
            ((ViewGroup.MarginLayoutParams) holder.root_item.getLayoutParams()).bottomMargin = MainActivity.mAdsHeight;
            holder.root_item.requestLayout();
        } else {
            ((ViewGroup.MarginLayoutParams) holder.root_item.getLayoutParams()).bottomMargin = 0;
            holder.root_item.requestLayout();
        }

        holder.setItem(item);
        // Clears the recycled holder's old bitmap so the previous row's picture doesn't show while
        // the new one loads.
        holder.image.setImageBitmap(null);

        holder.box_like.setVisibility(View.VISIBLE);
        // The listener is detached before setChecked so that restoring the saved like state
        // doesn't fire onCheckedChanged and like or unlike again. It is re-attached at the end of
        // bindView.
        holder.tgl_favorite.setOnCheckedChangeListener(null);
        holder.tgl_favorite.setChecked(LikeHelper.isLiked(item.getSid()));

        // A local favorite preview is used first. If it fails to decode, the image is loaded from
        // the DomainHelper URL at FonApplication.imageQuality. Without a local file, the URL is
        // loaded directly. The image is made visible on success and on error, because createHolder
        // starts it hidden.
        File filePreview = new File(pathFavDir, item.getSid() + ".jpg");

        try {
            // fileUris holds one file URI per position, in the same order as mItems.
            // add(position, ...) throws when the list is shorter than position. That happens when
            // rows are bound out of order, and the entry is then skipped without failing the bind.
            if (! fileUris.contains("file://" + pathDownloadDir + "/" + item.getSid() + ".jpg")) {
                // Because of the contains check, an item that is bound again keeps the index it
                // got the first time.
                fileUris.add(position, "file://" + pathDownloadDir + "/" + item.getSid() + ".jpg");
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        if (filePreview.exists()) {
            Picasso.with(getContext())
                    .load(filePreview)
                    .into(holder.image, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            holder.image.setVisibility(View.VISIBLE);
                            holder.box_like.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            holder.image.setVisibility(View.VISIBLE);
                            Picasso.with(getContext())
                                    .load(DomainHelper.getUrl(getContext(), FonApplication.imageQuality, item.getSid()))
                                    .into(holder.image, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            holder.image.setVisibility(View.VISIBLE);
                                            holder.box_like.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onError() {
                                            holder.image.setVisibility(View.VISIBLE);
                                        }
                                    });
                        }
                    });
        } else {
            Picasso.with(getContext())
                    .load(DomainHelper.getUrl(getContext(), FonApplication.imageQuality, item.getSid()))
                    .into(holder.image, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            holder.image.setVisibility(View.VISIBLE);
                            holder.box_like.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            holder.image.setVisibility(View.VISIBLE);
                        }
                    });
        }

        try {
            // From Q the button is btn_edit, and the lambda uses the position captured at this
            // bind. It first tries a viewer for the content URI with a read grant, then the
            // wallpaper-setting intent. If both fail, it shows a no_options toast. A position
            // missing from fileUris shows the same toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                holder.btn_delete.setOnClickListener(v -> {
                    Uri dUri = null;
                    try {
                        dUri = PathUtils.getImageContentUri(getContext(), new File("" + Uri.parse(fileUris.get(position)).getPath()));

                        try {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, dUri);
                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getContext().startActivity(viewIntent);
                        } catch (Exception e2) {
                            try {
                                Intent setWallpaperIntent = IntentUtils.createIntentSetWallpaper(dUri);
                                setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                getContext().startActivity(setWallpaperIntent);
                            } catch (Exception e3) {
                                try {
                                    CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getContext().getString(R.string.no_options), Toast.LENGTH_SHORT).show();
                                } catch (Exception e4) {
                                    e4.printStackTrace();
                                }
                                e3.printStackTrace();
                            }
                        }

                    } catch (IndexOutOfBoundsException e) {
                        try {
                            CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getContext().getString(R.string.no_options), Toast.LENGTH_SHORT).show();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                });
            } else {
                // Below Q the button asks for confirmation and then marks the item as not
                // downloaded. The deleteDownload callback removes the row and its fileUris entry
                // at the captured position, each only if that index exists. It then refreshes the
                // whole grid, tells the listener, and deletes the image record by sid.
                holder.btn_delete.setOnClickListener(v -> {
                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(getContext())
                            .setPositiveButton(getContext().getString(R.string.yes), (dialog, which) -> {
                                dialog.dismiss();
                                item.setIs_downloaded(false);
                                LoadedImgHelper.deleteDownload(getContext(), item, () -> {
                                    if (position < mItems.size()) {
                                        mItems.remove(position);
                                    }
                                    notifyDataSetChanged();
                                    if (mLoadImagesListener != null) {
                                        mLoadImagesListener.deleteImage();
                                    }
                                    LoadedImgHelper.deleteImage(item.getSid(), getContext());
                                    try {
                                        if (position < fileUris.size()) {
                                            fileUris.remove(position);
                                        }
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                });

                            }).setNegativeButton(getContext().getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                            .setTitle(getContext().getString(R.string.warning))
                            .setMessage(getContext().getString(R.string.dlg_msg_delete_downloaded))
                            .create();
                    alertDialog.show();
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The tag links the toggle to its holder, so the single shared onCheckedChanged can find
        // the bound item.
        holder.tgl_favorite.setTag(holder);
        holder.tgl_favorite.setOnCheckedChangeListener(this);

    }

    @Override
    protected Holder createHolder(ViewGroup parent, int viewType, View view) {
        // Cells are squares of width_item on each side. The image stays GONE until a Picasso
        // callback in bindView shows it.
        Holder holder = new Holder(view);
        holder.setClickListener(this);
        holder.root_item.getLayoutParams().height = width_item;
        holder.root_item.getLayoutParams().width = width_item;
        holder.image.setVisibility(View.GONE);

        holder.box_like.setVisibility(View.VISIBLE);
        return holder;
    }

    @Override
    public int getLayout() {
        return R.layout.item_downloaded_image_grid;
    }

    @Override
    public void onItemClick(int position, View v) {
        try {
            // fileUris.get can throw for a position that was never bound. The outer catch
            // turns that into a Crashlytics report and a toast.
            if (position >= 0 && fileUris.get(position) != null) {
                Uri urlImg = Uri.parse(fileUris.get(position));
                File file = new File(Uri.parse(fileUris.get(position)).getPath());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    urlImg = PathUtils.getImageContentUri(getContext(), new File("" + urlImg.getPath()));
                }
                if (urlImg != null && file.exists()) {
                    Intent intent = new Intent(getContext(), SetWallActivity.class);
                    intent.setData(urlImg);
                    intent.putExtra(EXTRA_CROP, mItems.get(position).crop);
                    intent.putExtra("downActivity", false);
                    getContext().startActivity(intent);
                }
                else {
                    // the downloaded file is gone: drop the entry and recheck downloads
                    if (position < mItems.size())
                    mItems.remove(position);
                    fileUris.remove(position);
                    LoadedImgHelper.startCheckingDownloaded(getContext());
                    notifyDataSetChanged();
                    // A long toast tells the user the wallpaper file was not found.
                    CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getContext().getString(R.string.not_found) + ". " + getContext().getString(R.string.not_install_wall), Toast.LENGTH_LONG).show();

                }
            }

        } catch (Exception e) {
            // Any failure, such as a position never bound into fileUris, is sent to Crashlytics
            // and shown as a not_install_wall toast instead of crashing the click.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();

            try {
                CustomToast.makeText(FonApplication.getInstance().getApplicationContext(),
                        getContext().getString(R.string.not_install_wall),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e2) {
                e2.printStackTrace();
            }


        }

    }


    /**
     * Holds one grid cell. From Q the action button is btn_edit, otherwise btn_delete, and it is
     * shown in both cases. position and item are reset on every bind; onCheckedChanged reads item.
     */
    public static class Holder extends GeneralRecyclerAdapter.ViewHolder {
        public int position;
        ImageView image;
        TextView text;
        Button btn_delete;
        ImgObj item;
        RelativeLayout root_item, box_like;
        ToggleButton tgl_favorite;

        public Holder(View view) {
            super(view);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                btn_delete = view.findViewById(R.id.btn_edit);
            } else {
                btn_delete = view.findViewById(R.id.btn_delete);
            }
            btn_delete.setVisibility(View.VISIBLE);
            image = view.findViewById(R.id.image);
            text = view.findViewById(R.id.text);

            root_item = view.findViewById(R.id.root_item);
            box_like = view.findViewById(R.id.box_like);
            tgl_favorite = view.findViewById(R.id.tgl_favorite);
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setItem(ImgObj item) {
            this.item = item;
        }

    }

    /**
     * Appends a page to mItems and ignores null data. The grid is refreshed only while scrolling
     * is idle; otherwise the new rows appear at the next refresh.
     */
    public void initData(final List<ImgObj> data, int scrollState) {
        if (data != null){
            mItems.addAll(data);
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                notifyDataSetChanged();
            }
        }
    }

    public void clear() {
        // Empties mItems without notifying the RecyclerView.
        mItems.clear();
    }

    @Override
    public String getCustomStringForElement(int i) {
        return String.valueOf(i);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Liking marks the item, stores the like, and saves the picture currently in the holder's
        // ImageView under its sid. Unliking removes the like and tells the listener through
        // deleteImage.
        if (buttonView.getTag() != null && buttonView.getTag() instanceof Holder) {
            Holder holder = (Holder) buttonView.getTag();
            ImgObj item = holder.item;
            item.liked(isChecked);
            if (isChecked) {
                LikeHelper.like(getContext(), item);
                LikeHelper.saveImage(holder.image, item.getSid(), getContext());
            } else {
                LikeHelper.unLike(getContext(), item);
                if (mLoadImagesListener != null) {
                    mLoadImagesListener.deleteImage();
                }
            }
        }
    }

}
