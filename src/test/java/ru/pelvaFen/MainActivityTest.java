package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.SetWallActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private File mFirst;
    private File mSecond;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        mFirst = TestSupport.writeImage(new File(PathUtils.getDownloadedPath(), "101.jpg"), 40, 60);
        mSecond = TestSupport.writeImage(new File(PathUtils.getDownloadedPath(), "102.jpg"), 40, 60);
    }

    private RecyclerView startGrid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private View cell(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void startShowsDownloadedImagesInTheGrid() {
        RecyclerView list = startGrid();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void likeOpenAndMissingFile() throws Exception {
        TestSupport.writeImage(new File(TestSupport.PREVIEWS, "101.jpg"), 40, 60);
        RecyclerView list = startGrid();
        ImageView image = (ImageView) cell(list, 0, R.id.image);
        TestSupport.await(() -> image.getDrawable() != null);

        ToggleButton like = (ToggleButton) cell(list, 0, R.id.tgl_favorite);
        like.performClick();
        assertTrue(LikeHelper.isLiked("101"));
        assertTrue(new File(PathHelper.getImagePreviewSmallFavoriteDir(list.getContext()), "101.jpg").exists());
        like.performClick();
        assertFalse(LikeHelper.isLiked("101"));
        shadowOf(Looper.getMainLooper()).idle();

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(FonApplication.getInstance()).getNextStartedActivity();
        assertEquals(SetWallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PathUtils.getImageContentUri(list.getContext(), mFirst), started.getData());
        assertTrue(started.hasExtra("crop"));

        cell(list, 0, R.id.btn_edit).performClick();
        Intent viewer = shadowOf(FonApplication.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(started.getData(), viewer.getData());

        mSecond.delete();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getContext().getString(R.string.not_found)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void deleteBeforeQAsksThenRemovesFileAndCell() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            RecyclerView list = startGrid();
            cell(list, 0, R.id.btn_delete).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(mFirst.exists());
            assertEquals(1, list.getAdapter().getItemCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
