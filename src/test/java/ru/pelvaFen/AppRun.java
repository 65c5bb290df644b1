/*
 * Robolectric run that renders MainActivity with native graphics, so the drawn bitmap holds real
 * pixels. It drains the main looper before reading any views, walks the view tree to print visible
 * text and prints the grid's item count. The menu labels it prints come from string resources, not
 * from the inflated menu. Last, it draws the decor view into an ARGB bitmap and writes it out as a
 * PNG.
 */
package ru.pelvaFen;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ru.pelvaFen.ui.activities.MainActivity;

/**
 * Starts the app, as the README says (not part of the plain test run): launches MainActivity
 * through the app's manifest, prints what the screen shows and saves target/app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work queued on the main thread during setup, so the views and the grid
        // are in their settled state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        print(root);
        RecyclerView list = activity.findViewById(R.id.list);
        System.out.println("Downloaded wallpapers in the grid: " + list.getAdapter().getItemCount());
        System.out.println("Menu: " + activity.getString(R.string.login) + ", " + activity.getString(R.string.register)
                + ", " + activity.getString(R.string.feedback));
        // The bitmap matches the laid-out decor view. Drawing the root into it captures the
        // toolbar and the grid together.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory. If the target folder does not exist,
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/app.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app.png");
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden text is not printed
        // even when the walk reaches it.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
