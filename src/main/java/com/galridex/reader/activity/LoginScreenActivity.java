/*
 * Shows an email/password sign-in screen, or forwards at once to a single-sign-on screen when the
 * organization settings enable it. Each edit to either field re-runs its emptiness check, and the
 * login button runs the checks again before a background task posts the credentials, stores the
 * returned session and user profile, and then routes to billing, back to the caller, or to the
 * home screen. A forgot-password dialog starts a second background task that posts the
 * org-prefixed address to a reset endpoint. Both tasks share one progress dialog field, creating
 * it when absent and dismissing and clearing it when they finish.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The cart, book-entity and tab values read from the launching intent in onCreate are forwarded to
 * whichever screen this activity opens next.
 */
public class LoginScreenActivity extends AppCompatActivity {

    private Button mLoginButton, mSignUpButton;
    private EditText mEmail, mPassword;
    private TextView mInstituteLoginButton, forgot_password;
    private ApplicationLevel mApp;
    private ProgressDialog progressDialog;
    private SessionUtility mPrefs;
    /**
     * Kept as a string, and only the exact value "true" sends a successful login on to billing.
     */
    private String isCartReady;
    private String orgType = "";
    private TextInputLayout mInputLayoutEmail;
    private TextInputLayout mInputLayoutPassword;
    /**
     * Stays empty unless the organization allows alternate login ids. When it is non-empty, login
     * accepts ids that are not emails, and the error and 404 messages name the alternate id.
     */
    private String mEmailHintText = "";
    /**
     * Supplied by the caller and shown once in an error dialog at the end of onCreate.
     */
    private String mErrorMessage = null;
    private boolean mBookEntityFlag;
    /**
     * Tab the home screen should open. Depending on org type, onCreate may replace it or fill it
     * in when it is missing.
     */
    private String mGoToTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mApp is set here only on restore. The single-sign-on branch below returns before the
        // regular assignment further down.
        if (savedInstanceState != null) {
            mApp = ApplicationLevel.getInstance();
        }
        mPrefs = SessionUtility.getInstance(this);
        Intent intent = getIntent();
        isCartReady = intent.getStringExtra("IS_CART_READY");
        if (intent.hasExtra("ERROR_MESSAGE")) {
            mErrorMessage = intent.getStringExtra("ERROR_MESSAGE");
        }
        if (intent.hasExtra("GO_TO_TAB")) {
            mGoToTab = intent.getStringExtra("GO_TO_TAB");
        }
        if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
            mBookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false);
        }

        // Single-sign-on path: the layout is never inflated and no view fields are set. The extras
        // and the org's login URL are passed on, and this activity finishes so it is never shown.
        if (mPrefs.getBooleanFromOrgByTag("ssoEnabled", false)) {
            Intent nextIntent = new Intent(LoginScreenActivity.this, SSOActivity.class);
            nextIntent.putExtra("IS_CART_READY", isCartReady);
            nextIntent.putExtra("GO_TO_TAB", mGoToTab);

            // The logout URL is added only when the caller marked this launch as a logout.
            if (intent.hasExtra("IS_LOGOUT") && intent.getBooleanExtra("IS_LOGOUT", false)) {
                String ssoLogoutUrl = mPrefs.getOrganizationInfoByString("ssoLogoutUrl");
                nextIntent.putExtra("LOGOUT_URL", ssoLogoutUrl);
            }

            // The course URL is forwarded only together with the book entity flag.
            if (mBookEntityFlag && intent.hasExtra("COURSE_WEB_URL")) {
                nextIntent.putExtra("COURSE_WEB_URL", intent.getStringExtra("COURSE_WEB_URL"));
            }

            nextIntent.putExtra("URL", mPrefs.getOrganizationInfoByString("ssoLoginUrl"));
            startActivity(nextIntent);
            finish();
            return;
        }

        mApp = ApplicationLevel.getInstance();
        setContentView(R.layout.activity_login_screen);

        // The permission request uses request code 1, and setup continues without waiting for the
        // user's answer.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        if (!Utility.hasPermissions(this, perms)) {
            ActivityCompat.requestPermissions(this, perms, 1);
        }

        mLoginButton = findViewById(R.id.loginButton);
        mSignUpButton = findViewById(R.id.signUpButton);
        mInstituteLoginButton = findViewById(R.id.institute_login_button);
        forgot_password = findViewById(R.id.forgotPassword);
        mPassword = findViewById(R.id.password);
        mEmail = findViewById(R.id.emailId);
        mLoginButton.setText(mApp.getSpString(R.string.login, "login"));
        mInputLayoutEmail = findViewById(R.id.input_layout_email);
        mInputLayoutPassword = findViewById(R.id.input_layout_password);
        // Validating on every edit clears a field's error as soon as it has non-blank text.
        mEmail.addTextChangedListener(new MyTextWatcher(mEmail));
        mPassword.addTextChangedListener(new MyTextWatcher(mPassword));

        // If the alternate display name were "Roll No", the hint would become the email label plus
        // "/Roll No", and mEmailHintText becomes non-empty.
        if (mPrefs.getOrganizationInfoByString("alternateLoginSupport").equalsIgnoreCase("true")) {
            mEmailHintText = getResources().getString(R.string.email) + '/' + mPrefs.getOrganizationInfoByString("altLoginDispName");
            mEmail.setHint(mEmailHintText);
        }

        // The institute button is hidden here, but its click listener below is still attached.
        mInstituteLoginButton.setVisibility(View.GONE);

        TextView tv_additional_remark = findViewById(R.id.additional_remark);
        // The remark is shown only when the package name contains one specific substring.
        if (getResources().getString(R.string.packageName).contains("iitianspace")) {
            tv_additional_remark.setVisibility(View.VISIBLE);
        } else {
            tv_additional_remark.setVisibility(View.GONE);
        }
        // Coaching orgs hide sign-up and always use the default library tab, replacing any
        // GO_TO_TAB extra. Other orgs fill a tab only when none was passed: the default landing
        // tab on a course platform, a fixed tab for one package name, and otherwise the value
        // stays null.
        if(mPrefs.getOrgType().equals("coaching")) {
            mSignUpButton.setVisibility(View.GONE);
            LinearLayout loginSignUpSeparator = findViewById(R.id.login_signup_seperator);
            if (loginSignUpSeparator != null) {
                loginSignUpSeparator.setVisibility(View.GONE);
            }
            mGoToTab = Utility.getDefaultLibraryTab(this);
        } else if (mGoToTab == null || mGoToTab.isEmpty()) {
            if (mPrefs.isCoursePlatform()) {
                mGoToTab = Utility.getDefaultLandingTab(this);
            } else if (getString(R.string.packageName).contains("suraasa")) {
                mGoToTab = "My Courses";
            }
        }
        // Cached for the 403 handling in LoginTask.
        orgType = mPrefs.getOrgType();
        mInstituteLoginButton
                .setOnClickListener(v -> {
                    Intent nextIntent = new Intent(LoginScreenActivity.this, InstituteUserLoginActivity.class);
                    nextIntent.putExtra("IS_CART_READY", isCartReady);
                    nextIntent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
                    startActivity(nextIntent);
                    finish();
                });

        mLoginButton.setOnClickListener(view -> doLoginTask());

        // Forgot password needs a well-formed email in the field, even when alternate ids are
        // allowed. Empty and malformed input show the same alert. The confirmation's OK button
        // checks connectivity before starting the reset task.
        forgot_password.setOnClickListener(view -> {
            String email = mEmail.getText().toString();
            String msgInfo = "";
            if (email.length() == 0) {
                msgInfo = getString(R.string.valid_email_id_alert);
            } else if (!Utility.isValidEmail(email)) {
                msgInfo = getString(R.string.valid_email_id_alert);
            }
            if (msgInfo.length() != 0) {
                Utility.alertdialog(LoginScreenActivity.this, getString(R.string.error), msgInfo);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginScreenActivity.this)
                        .setTitle(getString(R.string.reset_password))
                        .setMessage(getString(R.string.resetpasswordconfmsg))
                        .setCancelable(true);
                builder.setNeutralButton(getString(R.string.ok), (dialog, which) -> {
                    if (Utility.isInternetConnected(LoginScreenActivity.this)) {
                        new ResetPasswordTask().execute(email);
                    } else {
                        Toast.makeText(LoginScreenActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
                    }
                });
                builder.show();
            }
        });
        // Sign-up receives the cart, book and tab values and replaces this screen, animating from
        // the bottom.
        mSignUpButton.setOnClickListener(v -> {
            Intent signUpIntent = new Intent(LoginScreenActivity.this, UserSignUpActivity.class);
            signUpIntent.putExtra("IS_CART_READY", isCartReady);
            signUpIntent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
            signUpIntent.putExtra("GO_TO_TAB", mGoToTab);
            startActivity(signUpIntent);
            finish();
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
        });
        if (mErrorMessage != null && mErrorMessage.length() > 0) {
            Utility.alertdialog(this, getString(R.string.error), mErrorMessage);
        }

        // Logs a level-start analytics event named "Login Screen" each time the non-single-sign-on
        // screen is created.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Login Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only dismissed here, not cleared, so the next task's onPreExecute reuses the same dialog
        // and shows it again.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared on destroy so the field holds no dialog after the activity is gone.
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Order of checks: both fields must be non-blank, then the email must be well-formed only when
     * alternate login is off, then connectivity is required. The keyboard is hidden and LoginTask
     * starts with the email as params[0] and the password as params[1].
     */
    private void doLoginTask() {
        if (!validateEmail()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();

        // With alternate login on, an id such as "12345" passes; with it off, the same input gets
        // the invalid-email error and focus.
        if (mEmailHintText.isEmpty() && !Utility.isValidEmail(email)) {
            mInputLayoutEmail.setError(getString(R.string.valid_email_id_alert));
            requestFocus(mEmail);
        } else if (Utility.isInternetConnected(getApplicationContext())) {
            InputMethodManager imm;
            View view = getCurrentFocus();
            if (view != null) {
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            new LoginTask().execute(email, password);
        } else {
            Toast.makeText(LoginScreenActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_LONG).show();
        }
    }

    private boolean validateEmail() {
        if (mEmail.getText().toString().trim().isEmpty()) {
            // With an alternate hint such as "Email/Roll No", the message is the parameterized
            // prompt formatted with that hint instead of the plain email alert.
            String errMsg = mEmailHintText.length() == 0 ? getString(R.string.valid_email_id_alert) : getString(R.string.please_enter_post_parameter, mEmailHintText);
            mInputLayoutEmail.setError(errMsg);
            requestFocus(mEmail);
            return false;
        } else {
            // Disabling the error as well as clearing it also removes the space the error text
            // occupied under the field.
            mInputLayoutEmail.setError(null);
            mInputLayoutEmail.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validatePassword() {
        if (mPassword.getText().toString().trim().isEmpty()) {
            mInputLayoutPassword.setError(getString(R.string.please_enter_password));
            requestFocus(mPassword);
            return false;
        } else {
            mInputLayoutPassword.setError(null);
            mInputLayoutPassword.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * The soft keyboard is forced visible only when the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * One watcher is attached per field and dispatches on that field's view id. Any other id is
     * ignored.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.emailId:
                    validateEmail();
                    break;

                case R.id.password:
                    validatePassword();
                    break;
            }
        }
    }

    /**
     * Reports its outcome as one of the strings "true", "false", "403" or "404", which
     * onPostExecute turns into navigation or a message.
     */
    private class LoginTask extends AsyncTask<String, String, String> {
        /**
         * Starts with NULL_STATUS_CODE, so if the post throws, the status matches none of 200, 403
         * or 404 and the task returns "false".
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        String email = "";
        String password = "";
        /**
         * A separate field from the activity's mErrorMessage. It holds the server's message from a
         * 403 reply.
         */
        String mErrorMessage;
        int mErrorCode = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("Login Task", "Task onPreExecute ");

            // The dialog is built only when none exists. Otherwise the existing one is just shown
            // if hidden.
            if (null == progressDialog) {
                progressDialog = new ProgressDialog(LoginScreenActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        protected String doInBackground(String... params) {

            // The test indexOf('@') <= 0 also treats an '@' at index 0 as absent. In that branch
            // the task's email field stays empty, so the session gets the server's userEmail or an
            // empty string.
            Map<String, String> rawParams = new HashMap<String, String>();

            // Alternate login ids without '@' are sent as typed; e-mails get the org alias prefix
            if (mEmailHintText.length() != 0 && params[0].indexOf('@') <= 0) {
                rawParams.put("email", params[0]);
                mPrefs.saveLoginEmailId(params[0]);
            } else {
                email = mPrefs.getOrgAlias() + '-' + params[0];
                mPrefs.saveLoginEmailId(email);
                rawParams.put("email", email);
            }
            password = params[1];
            rawParams.put("password", params[1]);
            rawParams.put("app", "android");
            rawParams.put("model", mApp.getDeviceName());
            rawParams.put("deviceId", Utility.getDeviceId(LoginScreenActivity.this));
            rawParams.put("osversion", mApp.getOsVersion());

            // pubId is included only when an institute login has stored a non-empty one.
            if (mPrefs.getInstituteLoginPubId().length() > 0) {
                rawParams.put("pubId", mPrefs.getInstituteLoginPubId());
            }
            // Transport exceptions are swallowed, and the default response then decides the
            // result.
            try {
                response = ApiClient.doPostRequest("login", rawParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // A 200 reply must contain _id, userId and authToken. A missing key throws, and
                // the outer catch returns "false".
                if (response.getStatusCode() == 200) {

                    JSONObject jsonObj = new JSONObject(response.getResponse());
                    if (jsonObj.has("userEmail")) {
                        email = jsonObj.getString("userEmail");
                    }
                    mApp.setOrgId(jsonObj.getString("_id"));
                    mApp.setUserId(jsonObj.getString("userId"));
                    mApp.setSessionId(jsonObj.getString("authToken"));


                    if (jsonObj.has("booksLastReadLocation")) {
                        mPrefs.saveLastReadLocationOnLineJson(jsonObj.getJSONObject("booksLastReadLocation").toString());
                    }


                    // A downloadedBooks list takes precedence; downloadedCourses is stored only
                    // when there is no books list.
                    if (jsonObj.has("downloadedBooks")) {
                        mPrefs.saveBookDownloadCountJson(jsonObj.getJSONArray("downloadedBooks").toString());
                        mPrefs.syncDownloadBookListOnReLogin(LoginScreenActivity.this, jsonObj.getString("userId"));
                    } else if (jsonObj.has("downloadedCourses")) {
                        mPrefs.saveCourseDownloadCountJson(jsonObj.getJSONArray("downloadedCourses").toString());
                    }

                    // When a base path is set, it is joined to mApp.getUserId_2(). If no folder
                    // exists there for this user, earlier download data is cleared.
                    if (!mPrefs.getDownloadedBooksBasePath("").isEmpty()) {
                        String downloadedBooksBasePath = mPrefs.getDownloadedBooksBasePath("") + File.separator + mApp.getUserId_2();
                        File parentDirectory = new File(downloadedBooksBasePath);
                        if (!parentDirectory.exists()) {
                            mPrefs.clearOldDownloadData(LoginScreenActivity.this);
                        }
                    }
                    // The phone defaults to an empty string through optString when the reply has
                    // none.
                    mPrefs.createLoginSession(email, password, jsonObj.optString("phone", ""), "", jsonObj.getString("userId"), jsonObj.getString("authToken"));

                    Utility.updatePushNotificationId(mPrefs.getFcmPushToken());
                    // Clearing the map and resetting the response ensures a failed profile fetch
                    // cannot reuse the login reply's 200 status.
                    rawParams.clear();
                    response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    try {
                        response = ApiClient.doGetRequest("user/getById", rawParams);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Success requires the profile fetch as well. If it fails, the result is
                    // "false" even though the session was already created above.
                    if (response.getStatusCode() == 200) {
                        JSONObject userJsonObj = new JSONObject(response.getResponse());
                        mPrefs.saveUserInPrefs(userJsonObj.toString());
                        return "true";
                    } else return "false";
                } else if (response.getStatusCode() == 403) {
                    // The 403 body must contain both message and errorCode. Otherwise the parse
                    // throws and the result becomes "false".
                    mErrorMessage = new JSONObject(response.getResponse()).getString("message");
                    mErrorCode = new JSONObject(response.getResponse()).getInt("errorCode");
                    return "403";
                } else if (response.getStatusCode() == 404) {
                    return "404";
                } else {
                    return "false";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Routing order: a ready cart goes to billing first, then the book flag simply
            // finishes back to the caller, and otherwise the home screen opens with the chosen
            // tab.
            if (result.equals("true")) {
                LoginScreenActivity.this.finish();
                // The static restart flag is passed on to HomeScreenActivity.
                if (Utility.mRestartHomeScreen) {
                    HomeScreenActivity.mActivityRestartedFlag = true;
                }
                if ("true".equals(isCartReady)) {
                    Intent intent = new Intent(LoginScreenActivity.this, BillingDetailsActivity.class);
                    startActivity(intent);
                    finish();
                } else if (mBookEntityFlag) {
                    finish();
                } else {
                    Intent intent = new Intent(LoginScreenActivity.this, HomeScreenActivity.class);
                    intent.putExtra("GO_TO_TAB", mGoToTab);
                    startActivity(intent);
                    finish();
                }
            } else if (result.equals("404")) {
                // When alternate login is on, the wrong-credentials toast names the alternate id.
                String message = mEmailHintText.length() == 0 ? getString(R.string.wrong_email_or_password_msg) : getString(R.string.wrong_email_or_password_parameterized_msg, mEmailHintText);
                Toast.makeText(LoginScreenActivity.this, message, Toast.LENGTH_LONG).show();
            } else if (result.equals("403") && !isFinishing()) {
                // Error codes 100, 101 and 102 always get a plain dialog. For other codes, a
                // publisher-store org is offered sign-up or retry.
                if (mErrorCode == 100 || mErrorCode == 101 || mErrorCode == 102) {
                    Utility.alertdialog(LoginScreenActivity.this, getString(R.string.error), mErrorMessage);
                } else if (orgType.equals("publisher-store")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginScreenActivity.this)
                            .setTitle(getString(R.string.authentication_error))
                            .setMessage(mErrorMessage)
                            .setCancelable(true);
                    builder.setPositiveButton(getString(R.string.signup), (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new Intent(LoginScreenActivity.this, UserSignUpActivity.class);
                        intent.putExtra("IS_CART_READY", isCartReady);
                        intent.putExtra("GO_TO_TAB", mGoToTab);
                        startActivity(intent);
                    });
                    builder.setNegativeButton(getString(R.string.try_again), (dialog, whichButton) -> dialog.dismiss());
                    builder.show();
                } else {
                    Utility.alertdialog(LoginScreenActivity.this, getString(R.string.error), mErrorMessage);
                }

            } else {
                Toast.makeText(LoginScreenActivity.this, getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Returns "true" for any 200 reply, "500" for any other status, and "false" when the post
     * throws.
     */
    private class ResetPasswordTask extends AsyncTask<String, Void, String> {
        String userEmail = "";
        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GalridexLogger.error("ResetPasswordTask", "Task onPreExecute ");

            if (null == progressDialog) {
                progressDialog = new ProgressDialog(LoginScreenActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.resetting_password));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        protected String doInBackground(String... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> rawParams = new HashMap<>();
            // Course platforms use the v2 reset endpoint and all others use v1.
            String resetPwdServiceEndPoint = mPrefs.isCoursePlatform() ? "users/resetPassword/v2" : "users/resetPassword/v1";

            // The org alias is always added here, unlike login, which sends alternate ids
            // unprefixed.
            String email = mPrefs.getOrgAlias() + '-' + params[0];

            rawParams.put("email", email);

            try {
                response = ApiClient.doPostRequest(resetPwdServiceEndPoint, rawParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }
            // Parse errors in a 200 body are ignored and still return "true". A server "message"
            // overrides the text chosen for status "123".
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObj = new JSONObject(response.getResponse());
                    if (jsonObj.has("status") && jsonObj.getString("status").equals("123")) {
                        message = getString(R.string.valid_user_alert);
                    }
                    if (jsonObj.has("email")) {
                        userEmail = jsonObj.getString("email");
                    }
                    if (jsonObj.has("message")) {
                        message = jsonObj.getString("message");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "true";
            } else {
                return "500";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (result.equals("true")) {
                // Falls back to the typed address and a default success text when the reply
                // supplied none.
                if (userEmail.isEmpty()) {
                    userEmail = mEmail.getText().toString();
                }
                if (message.isEmpty()) {
                    message = getString(R.string.reset_password_success_msg, userEmail);
                }
                // Uses a dialog while the activity is live and a toast if it is finishing.
                if (!isFinishing()) {
                    Utility.alertdialog(LoginScreenActivity.this, getString(R.string.reset_password), message);
                } else {
                    Toast.makeText(LoginScreenActivity.this, message, Toast.LENGTH_LONG).show();
                }

            } else if (result.equals("500")) {
                // "500" stands for any non-200 status, and the user is told no such user exists.
                Utility.alertdialog(LoginScreenActivity.this, getString(R.string.error), getString(R.string.no_user_exist_msg));
            } else {
                Utility.alertdialog(LoginScreenActivity.this, getString(R.string.error), getString(R.string.somethingwentwrong));
            }

        }
    }
}
