/*
 * Shows an email and password form, checks both fields in place and, when the device is online and
 * both pass, sends them with the application identifier to the login service. The reply arrives as
 * an encrypted string that is decrypted and parsed into LoginRes. On success the returned token is
 * saved with the email, liked images are moved to that email, a favorites job starts and the host
 * activity is told through ILoginListener. Every failure path ends in a short toast instead. The
 * host activity must implement ILoginListener, which onAttach enforces before any view exists.
 */
package ru.pelvaFen.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.activeandroid.query.Update;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.EncryptHelper;
import ru.pelvaFen.net.ErrorHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.net.responses.LoginRes;
import ru.pelvaFen.ui.interfaces.ILoginListener;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.Validator;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.wallpapers.evernote.favorite.FavoriteJob;

/**
 * Serves as its own click listener, so the login button reaches login through onClick.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    EditText mEtEmail;
    EditText mEtPass;
    TextInputLayout mTLEmail;
    TextInputLayout mTLPass;
    Button mBtnLogin;

    View mRootView;
    /**
     * Set once in onAttach from the host context, and called by the success callback without a
     * null check.
     */
    ILoginListener mILoginListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement ILoginListener fails here with
            // IllegalArgumentException, so this fragment is never attached to an activity that
            // cannot receive the login result.
            mILoginListener = (ILoginListener)context;
        }catch(ClassCastException e){
            throw new IllegalArgumentException("Object should be implement ILoginListener interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here and kept in fields; setup, which wires them, runs later in
        // onViewCreated.
        View v = inflater.inflate(R.layout.activity_login, container, false);
        mEtEmail = v.findViewById(R.id.et_email);
        mTLEmail = v.findViewById(R.id.et_email_input_layout);
        mEtPass = v.findViewById(R.id.et_pass);
        mTLPass = v.findViewById(R.id.et_pass_input_layout);
        mBtnLogin = v.findViewById(R.id.btn_login);
        mRootView = v.findViewById(R.id.root);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
        setup();
    }

    private void setup() {
        mBtnLogin.setOnClickListener(this);

        // Each watcher revalidates only its own field on every keystroke, so the error under a
        // field updates while the user types.
        mEtEmail.addTextChangedListener(new TextWatcheEditText(mEtEmail));
        mEtPass.addTextChangedListener(new TextWatcheEditText(mEtPass));

        // Caps password input at 20 characters, typed or pasted, so of the 4..32 range checked in
        // validatePass only the lower bound can fail for text entered here.
        InputFilter filterLen = new InputFilter.LengthFilter(20);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = filterLen;
        mEtPass.setFilters(filterArray);

        // Root view consumes clicks
        mRootView.setOnClickListener(v -> {
        });
    }

    /**
     * A missing connection shows a toast and stops here.
     */
    public void login() {
        // Connectivity is checked before validation, so while offline the fields are not validated
        // and no error text appears under them.
        if (!NetworkUtils.isInternetConnection(getActivity())) {
            try {
                // getString throws IllegalStateException once the fragment is detached; the catch
                // keeps that from crashing, and the toast is simply skipped.
                CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (!validate()) {
            return;
        }

        // Read after validation, so both values are non-empty and the email has passed Validator.
        final String email = mEtEmail.getEditableText().toString();
        final String password = mEtPass.getEditableText().toString();

        // Asynchronous; the callback may run after the user has left this screen, which is why
        // every toast below is guarded.
        HttpHelper.getInstance().getHttpService().login(HttpHelper.AUCH, email, password, FonApplication.getInstance().getIdentificator(),
                new Callback<String>() {
                    @Override
                    public void success(String res, Response response) {
                        // An empty body carries nothing to decrypt, so it is treated as a general
                        // error.
                        if (TextUtils.isEmpty(res)) {
                            try {
                                CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }

                        // The body is decrypted before parsing; decrypt runs outside the try, so
                        // the catch below covers only parsing and what follows it.
                        String decoded = EncryptHelper.decrypt(res);
                        try {
                            Gson gson = new Gson();
                            // Gson returns null for empty input, and a null or malformed result
                            // makes the next line throw into the catch, which shows the general
                            // error.
                            LoginRes loginRes = gson.fromJson(decoded, LoginRes.class);

                            if (loginRes.isSuccess()) {
                                // A success flag without a token is still shown as a general
                                // error, and the listener is not called.
                                if (!TextUtils.isEmpty(loginRes.getAuch())) {
                                    // Saves the returned token together with the email entered,
                                    // which the update below reuses as the new owner of the liked
                                    // rows.
                                    User.save(getActivity(), "", loginRes.getAuch(), email);

                                    // Reassign liked images from the device identifier to the logged-in email
                                    new Update(ImgObj.class).set("user = ?", email).where("user = ? and is_liked = ?", FonApplication.getInstance().getIdentificator(), 1).execute();
                                    // Started only after the rows above have been reassigned.
                                    FavoriteJob.start();

                                    // Called last, after the token and the image ownership are
                                    // stored.
                                    mILoginListener.onLoginSuccess();

                                } else {
                                    try {
                                        CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else {
                                // A non-empty server message is shown verbatim; otherwise the
                                // generic error string is used.
                                if (!TextUtils.isEmpty(loginRes.getMass()))
                                    try {
                                        CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), loginRes.getMass(), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                else {
                                    try {
                                        CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                            } catch (IllegalStateException e1) {
                                e1.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // ErrorHelper turns the Retrofit error into the text that is toasted.
                        String s = ErrorHelper.handle(getActivity(), error);
                        try {
                            CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    @Override
    public void onClick(View v) {
        login();
    }

    /**
     * Sets or clears the email error and returns whether the field is usable: an empty value gives
     * error_empty_email, and a value that Validator rejects gives error_invalid_email.
     */
    private boolean validateEmail() {
        mTLEmail.setErrorEnabled(false);
        boolean result;
        String strEmail = mEtEmail.getEditableText().toString();

        if (TextUtils.isEmpty(strEmail)) {
            showError(mTLEmail, getString(R.string.error_empty_email));
            result = false;
        } else if (!Validator.isEmailValid(strEmail)) {
            showError(mTLEmail, getString(R.string.error_invalid_email));
            result = false;
        } else {
            hideError(mTLEmail);
            result = true;
        }
        return result;
    }

    /**
     * Same pattern for the password: for example "abc" is non-empty but shorter than 4, so
     * error_pass_length_between is shown and false is returned.
     */
    private boolean validatePass() {
        mTLPass.setErrorEnabled(false);
        boolean result;
        String strPass = mEtPass.getEditableText().toString();

        if (TextUtils.isEmpty(strPass)) {
            showError(mTLPass, getString(R.string.error_empty_pass));
            result = false;
        } else if (!Validator.length(strPass, 4, 32)) {
            showError(mTLPass, getString(R.string.error_pass_length_between));
            result = false;
        } else {
            hideError(mTLPass);
            result = true;
        }
        return result;
    }

    private void showError(TextInputLayout mTextInputLayout, String msg) {
        mTextInputLayout.setErrorEnabled(true);
        mTextInputLayout.setError(msg);
    }

    private void hideError(TextInputLayout mTextInputLayout) {
        mTextInputLayout.setErrorEnabled(false);
        mTextInputLayout.setError(null);
    }

    private boolean validate() {
        // Short-circuits: while the email is invalid validatePass does not run, so an earlier
        // password error can stay visible until the email passes.
        return validateEmail() && validatePass();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * One watcher class serves both fields by checking the id of the EditText it was built with.
     */
    private class TextWatcheEditText implements TextWatcher {
        private final EditText editText;

        public TextWatcheEditText(EditText editText) {
            this.editText = editText;
        }

        /**
         * Runs on every character change and validates only the field that changed.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int id = editText.getId();
            if (id == R.id.et_email) {
                validateEmail();
            } else if (id == R.id.et_pass) {
                validatePass();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    }
}
