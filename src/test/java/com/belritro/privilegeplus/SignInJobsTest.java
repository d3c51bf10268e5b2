package com.belritro.privilegeplus;

import static com.belritro.privilegeplus.AccountJobsTest.EMAIL;
import static com.belritro.privilegeplus.AccountJobsTest.PASSWORD;
import static com.belritro.privilegeplus.AccountJobsTest.answer;
import static com.belritro.privilegeplus.AccountJobsTest.assertPopup;
import static com.belritro.privilegeplus.AccountJobsTest.backend;
import static com.belritro.privilegeplus.AccountJobsTest.openFacebookSession;
import static com.belritro.privilegeplus.AccountJobsTest.popup;
import static com.belritro.privilegeplus.AccountJobsTest.popupText;
import static com.belritro.privilegeplus.AccountJobsTest.show;
import static com.belritro.privilegeplus.AccountJobsTest.signIn;
import static com.belritro.privilegeplus.AccountJobsTest.signedIn;
import static com.belritro.privilegeplus.AccountJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritro.privilegeplus.fragments.CodeEntryFragment;
import com.belritro.privilegeplus.fragments.FacebookLoginFragment;
import com.belritro.privilegeplus.fragments.FacebookRegisterFragment;
import com.belritro.privilegeplus.fragments.ForgotPasswordFragment;
import com.belritro.privilegeplus.fragments.HomeFragment;
import com.belritro.privilegeplus.fragments.LoginFragment;
import com.belritro.privilegeplus.fragments.MarketingOptInFragment;
import com.belritro.privilegeplus.fragments.RegisterFragment;
import com.belritro.privilegeplus.fragments.TemporaryPasswordFragment;
import com.belritro.privilegeplus.fragments.UserLevelFragment;
import com.belritro.privilegeplus.fragments.WelcomeFragment;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.facebook.AccessToken;
import com.facebook.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * The jobs that lead to a signed-in user (start-up, welcome, code entry, register, opt-in, log in,
 * Facebook, forgot and temporary password, legal acceptance) and the account-exists rule, run from
 * PMMainActivity against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Before
    public void setUp() throws Exception {
        AccountJobsTest.freshInstall();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.closeApp();
    }

    /** Job 1: a fresh install gets its API key and shows Welcome; a stored session opens the signed-in app. */
    @Test
    public void startUpShowsWelcomeThenTheStoredSession() throws Exception {
        PMMainActivity a = start();
        show(a, WelcomeFragment.class);
        assertFalse(DataManager.getApiKey(a).isEmpty());

        signIn(a, EMAIL, PASSWORD);
        signedIn(a);
        a.finish();
        AppHarness.clearAppStatics();
        PMMainActivity again = start();
        assertTrue(again.isLoggedIn());
        signedIn(again);
    }

    /** Job 2: Welcome's two buttons open Login and Code entry. */
    @Test
    public void welcomeOpensLoginAndCodeEntry() throws Exception {
        PMMainActivity a = start();
        AppHarness.click(show(a, WelcomeFragment.class), R.id.log_in_button);
        show(a, LoginFragment.class);
        // Again from a new start: Robolectric's Activity.onBackPressed finishes instead of popping.
        a.finish();
        a = start();
        AppHarness.click(show(a, WelcomeFragment.class), R.id.create_button);
        show(a, CodeEntryFragment.class);
    }

    /** Job 3: a wrong voucher gets the invalid-code popup; WELCOME5 opens Register with the code. */
    @Test
    public void codeEntryValidatesTheVoucherAndOpensRegister() throws Exception {
        PMMainActivity a = start();
        View entry = codeEntry(a, "WRONG-CODE");
        assertPopup(a, StringManager.ID.invalid_code_redemption);
        answer(a, R.id.popup_positive_text);

        AppHarness.type(entry, R.id.code_edit_text, "WELCOME5");
        AppHarness.click(entry, R.id.send_button);
        show(a, RegisterFragment.class);
        assertEquals("WELCOME5", AppHarness.screen(a).getArguments().getString(RegisterFragment.EXTRA_VOUCHER));
    }

    /** Job 4: without opt-in, Register creates the account (invalid email refused first) and opens the user level. */
    @Test
    public void registerCreatesTheAccount() throws Exception {
        PMMainActivity a = start();
        View form = register(a, "not-an-email", "secret1", "secret1");
        DataManager.setPreference(a, "pm.OPT_IN", false);
        create(a, form);
        assertPopup(a, StringManager.ID.invalid_email_try_again);
        answer(a, R.id.popup_positive_text);
        assertTrue(AppHarness.screen(a) instanceof RegisterFragment);

        // Born in 2014: the backend refuses an account under 18.
        AppHarness.type(form, R.id.email_edit_text, "new@example.com");
        ((Spinner) form.findViewById(R.id.year_spinner)).setSelection(2);
        create(a, form);
        assertPopup(a, StringManager.ID.at_least_18);
        answer(a, R.id.popup_positive_text);

        birthday(form);
        create(a, form);
        show(a, UserLevelFragment.class);
        assertEquals(5, a.getAvailableDownloads());
        assertTrue(backend(a, "Login?email=new@example.com&password=secret1").contains("\"ResponseCode\":10000"));
    }

    /** Job 5: with opt-in on, Register goes through MarketingOptIn; mismatched passwords come back refused. */
    @Test
    public void marketingOptInSendsTheRegistration() throws Exception {
        PMMainActivity a = start();
        View form = register(a, "optin@example.com", "secret1", "secret2");
        create(a, form);
        AppHarness.click(show(a, MarketingOptInFragment.class), R.id.marketing_yes_button);
        assertPopup(a, StringManager.ID.password_match_fail);
        answer(a, R.id.popup_positive_text);

        form = show(a, RegisterFragment.class);
        AppHarness.type(form, R.id.confirm_edit_text, "secret1");
        create(a, form);
        AppHarness.click(show(a, MarketingOptInFragment.class), R.id.marketing_no_button);
        show(a, UserLevelFragment.class);
        assertTrue(backend(a, "Login?email=optin@example.com&password=secret1").contains("\"ResponseCode\":10000"));
    }

    /** Job 6: a wrong password gets the app's popup; the right one signs in and stores the credentials. */
    @Test
    public void loginStoresTheCredentials() throws Exception {
        PMMainActivity a = start();
        signIn(a, EMAIL, "wrong-password");
        assertPopup(a, StringManager.ID.incorrect_password);
        answer(a, R.id.popup_positive_text);
        assertFalse(a.isLoggedIn());

        View login = show(a, LoginFragment.class);
        AppHarness.type(login, R.id.pass_edit_text, PASSWORD);
        AppHarness.click(login, R.id.log_in_button);
        // A new level: its message gives the account's 3 credits.
        View level = show(a, UserLevelFragment.class);
        assertEquals("Welcome, Silver member! You have 3 credits.", ((TextView) level.findViewById(R.id.desc_text)).getText().toString());
        assertTrue(a.isLoggedIn());
        assertEquals(EMAIL, DataManager.getStringPreference(a, "pm.USER_EMAIL"));
        assertEquals(PASSWORD, DataManager.getStringPreference(a, "pm.USER_PASSWORD"));
        assertTrue(DataManager.getBooleanPreference(a, "pm.HAS_LOGGED_IN"));
        assertFalse(DataManager.getBooleanPreference(a, "pm.REQUIRES_FACEBOOK"));
    }

    /** Job 7a: Login's Facebook button opens Facebook login, which sends the session's token. */
    @Test
    public void facebookLoginSendsTheSessionToken() throws Exception {
        PMMainActivity a = start();
        AppHarness.click(show(a, WelcomeFragment.class), R.id.log_in_button);
        AppHarness.click(show(a, LoginFragment.class), R.id.facebook_button);
        // The first tap opens the SDK's login screen; its result alone signs in.
        AppHarness.click(show(a, FacebookLoginFragment.class), R.id.facebook_button);
        answerFacebookLogin(a, "fb-token-1");
        signedIn(a);
        assertEquals("fan@example.com", DataManager.getStringPreference(a, "pm.USER_EMAIL"));
        assertTrue(DataManager.getBooleanPreference(a, "pm.REQUIRES_FACEBOOK"));
    }

    /** Job 7b: Facebook register (no visible caller: Register hides its button) needs a birthday, then creates the account. */
    @Test
    public void facebookRegisterCreatesTheAccount() throws Exception {
        PMMainActivity a = start();
        View form = facebookRegister(a, "fb-token-2", false);
        assertPopup(a, StringManager.ID.select_age);
        answer(a, R.id.popup_positive_text);

        birthday(form);
        AppHarness.click(form, R.id.facebook_button);
        show(a, UserLevelFragment.class);
        assertEquals("newfan@example.com", DataManager.getStringPreference(a, "pm.USER_EMAIL"));
        assertTrue(backend(a, "FacebookLogin?accessToken=fb-token-2").contains("\"ResponseCode\":10000"));
    }

    /** Job 8: Login's link opens Forgot password; an empty email is refused, the user's gets the email-sent popup. */
    @Test
    public void forgotPasswordSendsTheResetEmail() throws Exception {
        PMMainActivity a = start();
        AppHarness.click(show(a, WelcomeFragment.class), R.id.log_in_button);
        AppHarness.click(show(a, LoginFragment.class), R.id.forgot_password_text);
        View forgot = show(a, ForgotPasswordFragment.class);
        AppHarness.click(forgot, R.id.send_button);
        popup(a);
        answer(a, R.id.popup_positive_text);
        assertTrue(AppHarness.screen(a) instanceof ForgotPasswordFragment);

        AppHarness.type(forgot, R.id.email_edit_text, EMAIL);
        AppHarness.click(forgot, R.id.send_button);
        assertPopup(a, StringManager.ID.email_sent);
        assertTrue(popupText(a).contains(EMAIL));
        answer(a, R.id.popup_negative_text);
        show(a, LoginFragment.class);
        assertTrue(backend(a, "Login?email=" + EMAIL + "&password=Reset-1234").contains("\"ResponseCode\":10003"));
    }

    /** Job 9: a temporary password (10003) must be changed (mismatch refused) before Home. */
    @Test
    public void temporaryPasswordIsChangedBeforeHome() throws Exception {
        PMMainActivity a = start();
        signIn(a, "temp@example.com", "Temp-1234");
        View temp = show(a, TemporaryPasswordFragment.class);
        AppHarness.type(temp, R.id.new_edit_text, "chosen1");
        AppHarness.type(temp, R.id.confirm_edit_text, "chosen2");
        AppHarness.click(temp, R.id.save_button);
        assertPopup(a, StringManager.ID.password_match_fail);
        answer(a, R.id.popup_negative_text);

        AppHarness.type(temp, R.id.confirm_edit_text, "chosen1");
        AppHarness.click(temp, R.id.save_button);
        assertPopup(a, StringManager.ID.new_password_saved);
        answer(a, R.id.popup_negative_text);
        show(a, HomeFragment.class);
        assertEquals("chosen1", DataManager.getStringPreference(a, "pm.USER_PASSWORD"));
        assertTrue(backend(a, "Login?email=temp@example.com&password=chosen1").contains("\"ResponseCode\":10000"));
    }

    /** Job 10: legal terms on login (10008): decline logs out; accept sends AcceptLegals and the login again. */
    @Test
    public void legalTermsAreAcceptedOrTheUserIsLoggedOut() throws Exception {
        PMMainActivity a = start();
        signIn(a, "legal@example.com", PASSWORD);
        answer(a, R.id.decline_button);
        show(a, WelcomeFragment.class);
        assertFalse(a.isLoggedIn());

        signIn(a, "legal@example.com", PASSWORD);
        answer(a, R.id.accept_button);
        signedIn(a);
        assertTrue(a.isLoggedIn());
        assertTrue(backend(a, "Login?email=legal@example.com&password=" + PASSWORD).contains("\"ResponseCode\":10000"));
    }

    /** Rule 40016: registering an existing account offers its login, by email (with the voucher) or by Facebook. */
    @Test
    public void existingAccountOnRegisterLeadsToLogin() throws Exception {
        PMMainActivity a = start();
        DataManager.setPreference(a, "pm.OPT_IN", false);
        create(a, register(a, EMAIL, PASSWORD, PASSWORD));
        assertPopup(a, StringManager.ID.previous_account_login);
        answer(a, R.id.popup_positive_text);
        show(a, LoginFragment.class);
        assertEquals(EMAIL, AppHarness.screen(a).getArguments().getString(LoginFragment.EXTRA_EMAIL));
        assertEquals("WELCOME5", AppHarness.screen(a).getArguments().getString(LoginFragment.EXTRA_VOUCHER));

        facebookRegister(a, "fb-token-1", true);
        assertPopup(a, StringManager.ID.previous_account_login);
        answer(a, R.id.popup_positive_text);
        show(a, FacebookLoginFragment.class);
    }

    /** Rule 40005: an unknown email gets the login-error popup, whose Create account opens Code entry. */
    @Test
    public void unknownEmailOffersAccountCreation() throws Exception {
        PMMainActivity a = start();
        signIn(a, "nobody@example.com", PASSWORD);
        assertPopup(a, StringManager.ID.login_error);
        answer(a, R.id.popup_negative_text);
        show(a, CodeEntryFragment.class);
    }

    /** Welcome, Create, then a code sent on Code entry; returns that screen. */
    private static View codeEntry(PMMainActivity a, String code) {
        AppHarness.click(show(a, WelcomeFragment.class), R.id.create_button);
        View entry = show(a, CodeEntryFragment.class);
        AppHarness.type(entry, R.id.code_edit_text, code);
        AppHarness.click(entry, R.id.send_button);
        return entry;
    }

    /** Reaches Register with WELCOME5 and fills the form with a birthday and the terms accepted. */
    private static View register(PMMainActivity a, String email, String password, String confirm) {
        codeEntry(a, "WELCOME5");
        View form = show(a, RegisterFragment.class);
        AppHarness.type(form, R.id.email_edit_text, email);
        AppHarness.type(form, R.id.pass_edit_text, password);
        AppHarness.type(form, R.id.confirm_edit_text, confirm);
        birthday(form);
        return form;
    }

    /** Create account, then accept the legal popup it shows. */
    private static void create(PMMainActivity a, View form) {
        AppHarness.click(form, R.id.create_button);
        answer(a, R.id.accept_button);
    }

    private static void birthday(View form) {
        ((Spinner) form.findViewById(R.id.month_spinner)).setSelection(4);
        ((Spinner) form.findViewById(R.id.year_spinner)).setSelection(30);
        ((CheckBox) form.findViewById(R.id.confirm_check_box)).setChecked(true);
    }

    /** Answers the Facebook SDK's login screen, which the app started, with the token, as that screen does. */
    private static void answerFacebookLogin(PMMainActivity a, String token) throws Exception {
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        Method tokenResult = Class.forName("com.facebook.AuthorizationClient$Result").getDeclaredMethod("createTokenResult",
                Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest"), AccessToken.class);
        tokenResult.setAccessible(true);
        Serializable result = (Serializable) tokenResult.invoke(null, login.intent.getSerializableExtra("request"), AccountJobsTest.token(token));
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginActivity:Result", result));
    }

    /** Facebook register (from the app's entry point) with an open session for the token; taps its button. */
    private static View facebookRegister(PMMainActivity a, String token, boolean withBirthday) {
        a.gotoFacebookRegister(null);
        View form = show(a, FacebookRegisterFragment.class);
        openFacebookSession(a, token);
        if (withBirthday) {
            birthday(form);
        }
        AppHarness.click(form, R.id.facebook_button);
        return form;
    }
}
