/*
 * Shows a feedback form with name, email and message fields, fills name and email from the saved
 * user, and posts the form to the server's feedback endpoint. onCreate binds the views and then
 * runs setup, setupUI and fillFields. The send button calls sendFeedback. sendFeedback checks for
 * a connection and a non-empty message, then builds a parameter map holding the form values, app
 * version, OS, device, screen resolution, subscription flag and auth data. It sends the map
 * through a Retrofit RestAdapter built for that request. A reply whose mass equals "ok" closes the
 * screen; any other reply or a failure only shows an error toast.
 */
package ru.pelvaFen.ui.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.HttpService;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.net.responses.BaseResponse;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.ResourceUtils;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.utils.DeviceInfo;

public class FeedbackActivity extends BaseActivity {

    /**
     * Bound in onCreate; setup, setupUI and fillFields all use these fields, so they must run
     * after the findViewById calls.
     */
    Toolbar mToolbar;
    EditText mEtName, mEtEmail, mEtMsg;
    Button mBtnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // setNavigationBarColor only exists from API 21, so older devices keep the theme's default
        // navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.primaryDarkTheme));
        }

        mToolbar = findViewById(R.id.toolbar);
        mBtnSend = findViewById(R.id.btn_send);
        mEtMsg = findViewById(R.id.et_msg);
        mEtName = findViewById(R.id.et_name);
        mEtEmail = findViewById(R.id.et_email);

        setupToolbar(mToolbar);
        // getSupportActionBar returns null when no action bar is installed, so the title is set
        // only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.feedback));
        }

        setup();
        setupUI();
        fillFields();

    }

    private void setupUI() {
        mEtMsg.setBackgroundColor(ResourceUtils.getColorById(this, R.color.bg_et_feedback));
        mEtName.setBackgroundColor(ResourceUtils.getColorById(this, R.color.bg_et_feedback));
        mEtEmail.setBackgroundColor(ResourceUtils.getColorById(this, R.color.bg_et_feedback));
    }

    /**
     * Copies only non-empty values, so blank saved data never replaces the layout's empty fields.
     * With no application instance or no saved user, nothing is filled.
     */
    private void fillFields() {
        if (FonApplication.getInstance() != null) {
            if (FonApplication.getInstance().getSavedUser() != null) {
                User user = FonApplication.getInstance().getSavedUser();
                if (!TextUtils.isEmpty(user.getEmail())) {
                    mEtEmail.setText(user.getEmail());
                }
                if (!TextUtils.isEmpty(user.getName())) {
                    mEtName.setText(user.getName());
                }
            }
        }
    }

    /**
     * The send button runs sendFeedback. Each text field clears its hint while it has focus and
     * restores it from its string resource when focus leaves.
     */
    private void setup() {
        mBtnSend.setOnClickListener(v -> {
            sendFeedback();
        });

        mEtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEtName.setHint("");
                } else {
                    mEtName.setHint(getString(R.string.hint_name));
                }
            }
        });

        mEtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEtEmail.setHint("");
                } else {
                    mEtEmail.setHint(getString(R.string.hint_email));
                }
            }
        });

        mEtMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEtMsg.setHint("");
                } else {
                    mEtMsg.setHint(getString(R.string.input_msg));
                }
            }
        });
    }

    private void sendFeedback() {
        // When offline, a toast is shown and the method returns before any field is read, so
        // nothing is sent. Toast failures are only printed, here and below.
        if (!NetworkUtils.isInternetConnection(this)) {
            try {
                CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // The message is the only required field; name and email may be blank.
        String msg = mEtMsg.getEditableText().toString();
        if (TextUtils.isEmpty(msg)) {
            try {
                CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.error_input_message), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        String name = mEtName.getEditableText().toString();
        String email = mEtEmail.getEditableText().toString();

        // versionName and versionCode are both read from this app's own package info.
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = pinfo.versionName;

        // Form keys are added only for non-empty values. For example, a blank email field leaves
        // "from" out of the request instead of sending an empty value. msg is already known to be
        // non-empty here.
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(email)) {
            map.put("from", email);
        }
        if (!TextUtils.isEmpty(name)) {
            map.put("name", name);
        }
        if (!TextUtils.isEmpty(msg)) {
            map.put("text", msg);
        }

        if (!TextUtils.isEmpty(versionName)) {
            map.put("vers", versionName);
        }
        // os, md, vr, res and app are always sent. String.valueOf turns a null device name into
        // the text "null".
        map.put("os", String.valueOf(Build.VERSION.RELEASE));
        map.put("md", String.valueOf(DeviceInfo.getDeviceName()));
        map.put("vr", String.valueOf(pinfo.versionCode));

        map.put("res", DisplayUtils.getResolutionOfScreen(this));

        map.put("app", ConfigHelper.getAppRequest());

        // pro=1 is sent only when SUBSCRIBED_STATUS is exactly 1; in every other case the key is
        // absent rather than 0.
        if (FonApplication.SUBSCRIBED_STATUS == 1) {
            map.put("pro", "1");
        }

        // Auth entries go into the same map, so they travel with the form fields in one request.
        RequestHelper.putAuthData(map);

        // A new adapter is built for each send. Its Gson converter skips final, transient and
        // static fields and writes nulls. Logging is BASIC, so Retrofit logs the request line and
        // response status rather than bodies.
        RestAdapter adapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .serializeNulls()
                        .create()))
                .setEndpoint(HttpHelper.BASE_URL)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();


        // Only the parameter names are logged; values include auth data
        Log.d("FeedBack", "" + map.keySet());

        // sendFeedback is asynchronous. The method returns at once, and the result arrives later
        // in success or failure.
        adapter.create(HttpService.FeedbackService.class).sendFeedback(map, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse baseResponse, Response response) {
                // Success requires a non-null body whose mass equals "ok" in any letter case, so
                // "OK" also counts. An HTTP success with any other mass is treated as an error.
                if (baseResponse != null && baseResponse.getMass() != null && baseResponse.getMass().equalsIgnoreCase("ok")) {
                    try {
                        CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Clears the message and closes the screen only after the server accepted it.
                    mEtMsg.setText("");
                    finish();
                } else {
                    try {
                        CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
