/*
 * Robolectric tests of the login screen against the API stub. Each test saves organization
 * settings first, because the screen reads them while it is built. Inputs are typed straight into
 * the fields, and buttons are clicked with the main looper idled afterwards. The checks look at
 * started intents, field errors, toasts, alerts, the saved session and the requests the stub
 * recorded.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.galridex.learn.reader.R;
import com.galridex.reader.ReaderTestBase;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginScreenActivityTest extends ReaderTestBase {

    /**
     * Both permissions are granted before the screen is built, so the screen's permission checks
     * pass. The GO_TO_TAB "Library" extra lets tests check that the screen forwards it.
     */
    private LoginScreenActivity open() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return Robolectric.buildActivity(LoginScreenActivity.class,
                new Intent(app, LoginScreenActivity.class).putExtra("GO_TO_TAB", "Library")).setup().get();
    }

    private void type(LoginScreenActivity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.emailId)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
    }

    /**
     * The base class runs AsyncTasks inline, so idling the main looper after a click finishes the
     * request and its result on the screen.
     */
    private void click(LoginScreenActivity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String emailError(LoginScreenActivity screen) {
        CharSequence error = ((TextInputLayout) screen.findViewById(R.id.input_layout_email)).getError();
        // Null when the layout shows no error.
        return error == null ? null : error.toString();
    }

    private String latestAlert() {
        // Reads the message of the most recently shown AlertDialog. It assumes one was shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void signInSavesSessionResendsTokenAndOpensHome() throws Exception {
        saveOrganization();
        // The token is saved before login, so any fcm/token request can only come from the sign-in
        // itself.
        prefs.saveFcmPushToken("push-1");
        LoginScreenActivity screen = open();
        type(screen, "reader@example.com", "secret1");
        click(screen, R.id.loginButton);

        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // The tab extra given in open reaches the home screen unchanged.
        assertEquals("Library", home.getStringExtra("GO_TO_TAB"));
        assertEquals("demo-reader@example.com", api.last("login").params.get("email"));
        assertTrue(prefs.isLoggedIn());
        // The user record from the login answer is saved and readable through the user getters.
        assertEquals("Asha Reader", prefs.getUserInfoByStringKey("name"));
        assertEquals("push-1", api.last("fcm/token").params.get("token"));
        // The resent token carries the new session's auth header, so the session is saved before
        // the token is sent.
        assertEquals("token-u1", api.last("fcm/token").authToken);
    }

    @Test
    public void fieldChecksAndRefusedLogins() throws Exception {
        saveOrganization();
        LoginScreenActivity screen = open();
        String invalid = screen.getString(R.string.valid_email_id_alert);
        type(screen, "", "secret1");
        click(screen, R.id.loginButton);
        // An empty e-mail gets the same error as a badly formed one.
        assertEquals(invalid, emailError(screen));
        // Has no dotted domain, so it fails the e-mail check.
        type(screen, "reader@example", "secret1");
        click(screen, R.id.loginButton);
        assertEquals(invalid, emailError(screen));
        type(screen, "reader@example.com", "");
        click(screen, R.id.loginButton);
        assertEquals(screen.getString(R.string.please_enter_password),
                ((TextInputLayout) screen.findViewById(R.id.input_layout_password)).getError().toString());
        // None of the three bad inputs reached the server.
        assertNull(api.last("login"));

        type(screen, "reader@example.com", "wrong");
        click(screen, R.id.loginButton);
        // The toast text is the refusal that the stub returned, shown as received.
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());

        type(screen, "blocked@example.com", "secret2");
        click(screen, R.id.loginButton);
        // A blocked account gets an alert instead of a toast. No screen opens and no session is
        // saved.
        assertEquals("This account is blocked on this device.", latestAlert());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(!prefs.isLoggedIn());
    }

    @Test
    public void resetPasswordShowsServerMessageOrNoUser() throws Exception {
        saveOrganization();
        LoginScreenActivity screen = open();
        // Only the e-mail is needed to reset a password, so the password stays empty.
        type(screen, "reader@example.com", "");
        click(screen, R.id.forgotPassword);
        // The reset is sent by the dialog's neutral button, not by the forgot-password click
        // itself.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("A link to reset the password was sent to reader@example.com", latestAlert());
        // The reset request carries the same alias prefix as the login.
        assertEquals("demo-reader@example.com", api.last("users/resetPassword/v1").params.get("email"));

        type(screen, "nobody@example.com", "");
        click(screen, R.id.forgotPassword);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        // For an unknown address, the app's own resource text is shown, not a server message.
        assertEquals(screen.getString(R.string.no_user_exist_msg), latestAlert());
    }

    @Test
    public void signUpLinkOpensSignUpAndIsHiddenForCoaching() throws Exception {
        saveOrganization();
        LoginScreenActivity screen = open();
        click(screen, R.id.signUpButton);
        Intent signUp = shadowOf(app).getNextStartedActivity();
        assertEquals(UserSignUpActivity.class.getName(), signUp.getComponent().getClassName());
        // The sign-up screen gets the same GO_TO_TAB extra.
        assertEquals("Library", signUp.getStringExtra("GO_TO_TAB"));

        // Saving "coaching" replaces the settings before a second screen is built, so that screen
        // is built under the new type.
        saveOrganization("orgType", "coaching");
        screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.signUpButton).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.login_signup_seperator).getVisibility());
    }

    @Test
    public void singleSignOnOpensSsoWithLoginUrl() throws Exception {
        saveOrganization("ssoEnabled", true, "ssoLoginUrl", "https://sso.example/login");
        LoginScreenActivity screen = open();
        // The SSO screen starts while the login screen is being built, without any click.
        Intent sso = shadowOf(app).getNextStartedActivity();
        assertEquals(SSOActivity.class.getName(), sso.getComponent().getClassName());
        assertEquals("https://sso.example/login", sso.getStringExtra("URL"));
        // The login screen finishes itself so that back does not return to it.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alternateLoginIdIsSentAsTyped() throws Exception {
        saveOrganization("alternateLoginSupport", true, "altLoginDispName", "Roll number");
        LoginScreenActivity screen = open();
        // The hint joins "Email/" with the altLoginDispName value from the settings.
        assertEquals("Email/Roll number", ((EditText) screen.findViewById(R.id.emailId)).getHint().toString());
        type(screen, "R1001", "secret3");
        click(screen, R.id.loginButton);
        // The typed id is sent without the alias prefix, unlike an e-mail.
        assertEquals("R1001", api.last("login").params.get("email"));
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
