/*
 * Shows a registration form with email, password and repeated password, validates them and, when
 * online, sends them with the application identifier and language to the registration service. The
 * callback receives LoginRes already parsed, with no decryption step. Success only notifies the
 * host through IRegisterListener, while failures show the server message or a generic toast. Only
 * the email field is revalidated while typing; all three fields are checked together when the
 * register button is pressed.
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
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.net.ErrorHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.responses.LoginRes;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.interfaces.IRegisterListener;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.Validator;
import ru.pelvaFen.ui.widgets.CustomToast;

/**
 * Acts as its own click listener; the register button leads to register.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener {

    ImageView mIvCaptcha;
    EditText mEtEmail;
    EditText mEtPass;
    EditText mEtPassRepeat;
    TextInputLayout mTLEmail;
    TextInputLayout mTLPass;
    TextInputLayout mTLPassRepeat;
    TextInputLayout mTLCaptcha;
    Button mBtnRegister;

    View mRootView;

    IRegisterListener mIRegisterListener;

    public static final String EXTRA_IS_REGISTERED = "extra_is_registered";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Attaching to a host that lacks IRegisterListener throws IllegalArgumentException, so
            // the listener is set before any view is created.
            mIRegisterListener = (IRegisterListener)context;
        }catch(ClassCastException e){
            throw new IllegalArgumentException("Object should be implement IRegisterListener interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_register, container, false);
        mIvCaptcha = v.findViewById(R.id.im_captcha);
        mEtEmail = v.findViewById(R.id.et_email);
        mTLEmail = v.findViewById(R.id.et_email_input_layout);
        mEtPass = v.findViewById(R.id.et_pass);
        mTLPass = v.findViewById(R.id.et_pass_input_layout);
        mEtPassRepeat = v.findViewById(R.id.et_pass_repeat);
        mTLPassRepeat = v.findViewById(R.id.et_pass_repeat_input_layout);
        mTLCaptcha = v.findViewById(R.id.et_captcha_input_layout);
        mBtnRegister = v.findViewById(R.id.btn_register);
        mRootView = v.findViewById(R.id.root);

        // setup runs at the end of this method, so every field it uses has already been assigned
        // above.
        setup();

        return v;
    }

    private void setup() {
        mBtnRegister.setOnClickListener(this);

        // Watchers are added to all three fields, but TextWatcheEditText acts only on the email
        // id, so the password fields are checked on submit.
        mEtEmail.addTextChangedListener(new TextWatcheEditText(mEtEmail));
        mEtPass.addTextChangedListener(new TextWatcheEditText(mEtPass));
        mEtPassRepeat.addTextChangedListener(new TextWatcheEditText(mEtPassRepeat));

        // Both password fields are limited to 20 characters, as on login, so they stay comparable.
        InputFilter filterLen = new InputFilter.LengthFilter(20);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = filterLen;
        mEtPass.setFilters(filterArray);
        // With input capped at 20, the 4..32 checks below can only fail on the lower bound for
        // text in these fields.
        mEtPassRepeat.setFilters(filterArray);

        // Root view consumes clicks
        mRootView.setOnClickListener(v -> {
        });
    }

    public void register() {
        // requireActivity throws if the fragment is not attached. A missing network shows a toast
        // and stops here.
        if (!NetworkUtils.isInternetConnection(requireActivity())) {
            try {
                CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return;
        }

        if (!validate()) {
            return;
        }
        // The keyboard is hidden only when the host is MainActivity and only after validation
        // passed, so on errors it stays open for corrections.
        if (getActivity() != null && getActivity() instanceof MainActivity){
            ((MainActivity)getActivity()).hideKeyboard();
        }

        final String email = mEtEmail.getEditableText().toString();
        final String password = mEtPass.getEditableText().toString();
        // The repeat is sent as well; by this point validatePassRepeat has required it to equal
        // the password.
        final String password_repeat = mEtPassRepeat.getEditableText().toString();

        // Asynchronous; the response can arrive after the fragment is detached, hence the guarded
        // toasts and the null check on the listener.
        HttpHelper.getInstance().getHttpService().register(HttpHelper.REG, email, password, password_repeat, FonApplication.getInstance().getIdentificator(),
                FonApplication.Lang, new Callback<LoginRes>() {
                    @Override
                    public void success(LoginRes res, Response response) {
                        try {
                            // A null res makes this call throw, which the outer catch turns into
                            // the general error toast.
                            if (res.isSuccess()) {
                                if (mIRegisterListener != null)
                                    mIRegisterListener.onRegisterSuccess();
                            } else {
                                // The server message is shown verbatim when present; otherwise the
                                // generic error string is used.
                                if (!TextUtils.isEmpty(res.getMass())) {
                                    try {
                                        CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), res.getMass(), Toast.LENGTH_SHORT).show();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                                    } catch (IllegalStateException e) {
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
                        // ErrorHelper turns the Retrofit error into the toast text.
                        String s = ErrorHelper.handle(getActivity(), error);
                        try {
                            CustomToast.makeText(FonApplication.getInstance().getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    private boolean validate() {
        // Evaluated in order with short-circuit: with a valid email and a 3-character password,
        // validatePassRepeat never runs and any earlier error on the repeat field stays.
        return validateEmail() && validatePass() && validatePassRepeat();
    }

    /**
     * Only sets or clears the error text; it does not toggle error enabling first, as the login
     * form does.
     */
    private boolean validateEmail() {
        String strEmail = mEtEmail.getEditableText().toString();
        if (TextUtils.isEmpty(strEmail)) {
            showError(mTLEmail, getString(R.string.error_empty_email));
            return false;
        } else if (!Validator.isEmailValid(strEmail)) {
            showError(mTLEmail, getString(R.string.error_invalid_email));
            return false;
        } else {
            hideError(mTLEmail);
            return true;
        }
    }

    private boolean validatePass() {
        String strPass = mEtPass.getEditableText().toString();
        if (TextUtils.isEmpty(strPass)) {
            showError(mTLPass, getString(R.string.error_empty_pass));
            return false;
        } else if (!Validator.length(strPass, 4, 32)) {
            showError(mTLPass, getString(R.string.error_pass_length_between));
            return false;
        } else {
            hideError(mTLPass);
            return true;
        }
    }

    /**
     * Checks emptiness, then length, then equality with the password: "abcd" against "abce" passes
     * the first two checks and fails the third with error_pass_dont_match.
     */
    private boolean validatePassRepeat() {
        String strPassRepeat = mEtPassRepeat.getEditableText().toString();
        String strPass = mEtPass.getEditableText().toString();

        if (TextUtils.isEmpty(strPassRepeat)) {
            showError(mTLPassRepeat, getString(R.string.error_empty_pass));
            return false;
        } else if (!Validator.length(strPassRepeat, 4, 32)) {
            showError(mTLPassRepeat, getString(R.string.error_pass_length_between));
            return false;
        } else if (!strPassRepeat.equals(strPass)) {
            showError(mTLPassRepeat, getString(R.string.error_pass_dont_match));
            return false;
        } else {
            hideError(mTLPassRepeat);
            return true;
        }
    }

    private void showError(TextInputLayout mTextInputLayout, String msg) {
        mTextInputLayout.setError(msg);
    }

    /**
     * Passing null clears the message set by showError.
     */
    private void hideError(TextInputLayout mTextInputLayout) {
        mTextInputLayout.setError(null);
    }

    /**
     * Single click target, so any click routed here starts registration.
     */
    @Override
    public void onClick(View v) {
        register();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private class TextWatcheEditText implements TextWatcher {
        private final EditText editText;

        public TextWatcheEditText(EditText editText) {
            this.editText = editText;
        }

        /**
         * Only the email field is validated live; changes in the password fields pass through
         * without effect.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int id = editText.getId();
            if (id == R.id.et_email) {
                validateEmail();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    }

}
