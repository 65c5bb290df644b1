package ru.pelvaFen.ui.activities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public abstract class BaseActivity extends AppCompatActivity {

    /** Makes the toolbar the action bar, with an up arrow that closes the screen. */
    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        // Checked because getSupportActionBar() may return null.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Set after setSupportActionBar so this listener is the one used; up just finishes the
        // screen.
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
