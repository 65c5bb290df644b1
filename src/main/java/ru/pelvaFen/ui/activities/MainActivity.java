/*
 * Shows a grid of the images whose database rows are flagged as downloaded, and rebuilds it each
 * time the screen resumes or an image is deleted. The menu puts a login or register fragment into
 * the container over the grid. Each form goes on the back stack, so Back or a success callback
 * pops it. A successful registration swaps its form for the login form. A successful login hides
 * the keyboard and toasts the saved user's email.
 */
package ru.pelvaFen.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.ui.adapters.DownloadedAdapter;
import ru.pelvaFen.ui.fragments.LoginFragment;
import ru.pelvaFen.ui.fragments.RegisterFragment;
import ru.pelvaFen.ui.interfaces.ILoginListener;
import ru.pelvaFen.ui.interfaces.IRegisterListener;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;
import ru.pelvaFen.ui.widgets.CustomToast;

/** The start: the grid of downloaded wallpapers, with Login, Register and Feedback in the menu. */
public class MainActivity extends BaseActivity implements ILoginListener, IRegisterListener, LoadImagesListener {

    /** Height of the ad banner that the grid's last row keeps clear; there is no ad service, so 0. */
    public static int mAdsHeight = 0;

    /**
     * Created in onCreate with this activity as its listener, so its deleteImage calls come back
     * here and reload the grid.
     */
    DownloadedAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        RecyclerView list = findViewById(R.id.list);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        list.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.count_column)));
        mAdapter = new DownloadedAdapter(this, this);
        list.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up downloads and deletions made while another screen was
        // in front.
        loadImages(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_login) {
            showForm(new LoginFragment());
        } else if (id == R.id.action_register) {
            showForm(new RegisterFragment());
        } else if (id == R.id.action_feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Shows a form over the grid; Back closes it. */
    private void showForm(Fragment form) {
        // Adding the replace to the back stack lets popBackStack or Back remove the form and show
        // the grid again.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, form).addToBackStack(null).commit();
    }

    @Override
    public void onLoginSuccess() {
        hideKeyboard();
        // The login form is popped before the toast. getSavedUser() must already return the new
        // user here.
        getSupportFragmentManager().popBackStack();
        CustomToast.makeText(this, getString(R.string.logged_in_as, FonApplication.getInstance().getSavedUser().getEmail()),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRegisterSuccess() {
        // The register entry is popped first, so Back from the new login form returns to the grid
        // and not to the register form.
        getSupportFragmentManager().popBackStack();
        showForm(new LoginFragment());
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The decor view's token belongs to the whole window, so this hides the keyboard whichever
        // field had focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /** The downloaded images are all in the database, so the grid is loaded whole, in step with the folder. */
    @Override
    public void loadImages(int position) {
        // The position argument is never read: every call rebuilds the full list from the
        // database.
        LoadedImgHelper.startCheckingDownloaded(this);
        // Clearing first keeps the new query result from being added after the old rows.
        mAdapter.clear();
        mAdapter.initData(new Select().from(ImgObj.class).where("is_downloaded = ?", 1).execute(),
                RecyclerView.SCROLL_STATE_IDLE);
    }

    @Override
    public void deleteImage() {
        // A deletion rebuilds the whole grid from the database, not just one cell.
        loadImages(0);
    }
}
