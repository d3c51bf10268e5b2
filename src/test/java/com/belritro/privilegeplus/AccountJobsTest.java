package com.belritro.privilegeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.privilegeplus.fragments.AccountFragment;
import com.belritro.privilegeplus.fragments.ChangePasswordFragment;
import com.belritro.privilegeplus.fragments.CreditExpirationFragment;
import com.belritro.privilegeplus.fragments.ECopyFragment;
import com.belritro.privilegeplus.fragments.EnterCodeFragment;
import com.belritro.privilegeplus.fragments.FacebookLoginFragment;
import com.belritro.privilegeplus.fragments.HomeFragment;
import com.belritro.privilegeplus.fragments.LoginFragment;
import com.belritro.privilegeplus.fragments.SplashFragment;
import com.belritro.privilegeplus.fragments.UserLevelFragment;
import com.belritro.privilegeplus.fragments.WelcomeFragment;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * The signed-in account jobs (session recovery, account screen, log out, redeeming a code) and the
 * error rules they rest on, run from PMMainActivity against the stand-in backend. The helpers here
 * are shared with SignInJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    static final long WAIT = 20000;
    static final String EMAIL = "user@example.com";
    static final String PASSWORD = "password1";


    @Before
    public void setUp() throws Exception {
        freshInstall();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.closeApp();
    }

    /**
     * Job 11: after a backend restart (the stored session unknown, 40001) the app logs in again
     * silently and retries; an expired session (40011) on a download request is renewed and retried.
     */
    @Test
    public void lostOrExpiredSessionIsRecoveredAndTheRequestRetried() throws Exception {
        PMMainActivity a = home();
        AppHarness.click(openAccount(a), R.id.change_password_text);
        View change = show(a, ChangePasswordFragment.class);
        String first = DataManager.getSession(a);

        AppHarness.startServer();
        changePassword(change, PASSWORD, "newpass1", "newpass1");
        assertPopup(a, StringManager.ID.new_password_saved);
        String second = DataManager.getSession(a);
        assertNotEquals(first, second);
        assertTrue(backend(a, "Login?email=" + EMAIL + "&password=newpass1").contains("\"ResponseCode\":10000"));
        answer(a, R.id.popup_positive_text);
        show(a, HomeFragment.class);
        assertTrue(AppHarness.waitFor(() -> DataManager.sCollectionList.size() > 0, WAIT));

        AppHarness.click(openAccount(a), R.id.ecopy_text);
        View ecopy = show(a, ECopyFragment.class);
        AppHarness.server().expireSessions();
        AppHarness.click(ecopy, R.id.send_clickable);
        assertPopup(a, StringManager.ID.vu_resend);
        assertNotEquals(second, DataManager.getSession(a));
        // Renewed, not logged in again: RenewSession retires the old session on the backend.
        assertTrue(backend(a, "GetCredits?session=" + second).contains("\"ResponseCode\":40001"));
    }

    /** Job 27: change password (mismatch first), code expiry dates after GOLD10, eCopy resend. */
    @Test
    public void accountChangesPasswordListsExpiryDatesAndResendsCodes() throws Exception {
        PMMainActivity a = home();
        AppHarness.click(openAccount(a), R.id.change_password_text);
        View change = show(a, ChangePasswordFragment.class);
        changePassword(change, PASSWORD, "newpass1", "newpass2");
        assertPopup(a, StringManager.ID.entered_password_doesnt_match);
        answer(a, R.id.popup_negative_text);
        changePassword(change, PASSWORD, "newpass1", "newpass1");
        assertPopup(a, StringManager.ID.new_password_saved);
        answer(a, R.id.popup_positive_text);
        show(a, HomeFragment.class);
        assertEquals("newpass1", DataManager.getStringPreference(a, "pm.USER_PASSWORD"));
        assertTrue(backend(a, "Login?email=" + EMAIL + "&password=newpass1").contains("\"ResponseCode\":10000"));

        backend(a, "RedeemVoucher?session=" + DataManager.getSession(a) + "&voucherCode=GOLD10");
        AppHarness.click(openAccount(a), R.id.expiration_dates_text);
        View dates = show(a, CreditExpirationFragment.class);
        assertTrue(AppHarness.waitFor(() -> ((ListView) dates.findViewById(R.id.code_list)).getAdapter().getCount() == 1, WAIT));

        View account = openAccount(a);
        assertEquals(View.VISIBLE, account.findViewById(R.id.ecopy_text).getVisibility());
        AppHarness.click(account, R.id.ecopy_text);
        AppHarness.click(show(a, ECopyFragment.class), R.id.send_clickable);
        assertPopup(a, StringManager.ID.vu_resend);
        assertTrue(popupText(a).contains(EMAIL));
    }

    /** Job 28: log out from Account (cancel first) clears the session and credits and opens Welcome. */
    @Test
    public void logOutClearsLoginInfoAndOpensWelcome() throws Exception {
        PMMainActivity a = home();
        View account = openAccount(a);
        AppHarness.click(account, R.id.log_out_text);
        assertPopup(a, StringManager.ID.log_out_confirmation);
        answer(a, R.id.popup_negative_text);
        assertTrue(AppHarness.screen(a) instanceof AccountFragment);
        assertTrue(a.isLoggedIn());

        AppHarness.click(account, R.id.log_out_text);
        answer(a, R.id.popup_positive_text);
        show(a, WelcomeFragment.class);
        assertFalse(a.isLoggedIn());
        assertEquals(0, DataManager.getIntegerPreference(a, "pm.AVAILABLE_DOWNLOADS"));
    }

    /** Job 29: drawer Redeem: a wrong code gets the invalid-code popup, GOLD10 adds 10 credits and opens the user level. */
    @Test
    public void redeemingACodeAddsCreditsAndOpensUserLevel() throws Exception {
        PMMainActivity a = home();
        int credits = a.getAvailableDownloads();
        View enter = redeem(a, "NOPE-1");
        assertPopup(a, StringManager.ID.invalid_code_redemption);
        answer(a, R.id.popup_positive_text);

        AppHarness.type(enter, R.id.code_edit_text, "GOLD10");
        AppHarness.click(enter, R.id.redeem_button);
        // A new level: its message gives the account's credits.
        View level = show(a, UserLevelFragment.class);
        assertEquals(credits + 10, a.getAvailableDownloads());
        assertEquals("Welcome, Gold member! You have " + (credits + 10) + " credits.", ((TextView) level.findViewById(R.id.desc_text)).getText().toString());
    }

    /** Rule: every voucher refusal (expired 40019, already used 40020) gets the invalid-code popup. */
    @Test
    public void voucherRefusalsShowTheInvalidCodePopup() throws Exception {
        PMMainActivity a = home();
        View enter = redeem(a, "EXPIRED1");
        assertPopup(a, StringManager.ID.invalid_code_redemption);
        assertTrue(popupText(a).contains("40019"));
        answer(a, R.id.popup_positive_text);

        backend(a, "RedeemVoucher?session=" + DataManager.getSession(a) + "&voucherCode=WELCOME5");
        AppHarness.type(enter, R.id.code_edit_text, "WELCOME5");
        AppHarness.click(enter, R.id.redeem_button);
        assertPopup(a, StringManager.ID.invalid_code_redemption);
        assertTrue(popupText(a).contains("40020"));
    }

    /** Rule: a Facebook account whose session was lost cannot log in again silently (40072) and is sent to Facebook login. */
    @Test
    public void lostFacebookSessionLeadsToFacebookLogin() throws Exception {
        PMMainActivity a = start();
        AppHarness.click(show(a, WelcomeFragment.class), R.id.log_in_button);
        AppHarness.click(show(a, LoginFragment.class), R.id.facebook_button);
        View facebook = show(a, FacebookLoginFragment.class);
        openFacebookSession(a, "fb-token-1");
        AppHarness.click(facebook, R.id.facebook_button);
        toHome(a);

        AppHarness.startServer();
        openAccount(a);
        assertPopup(a, StringManager.ID.requires_facebook_login_message);
        answer(a, R.id.popup_positive_text);
        show(a, FacebookLoginFragment.class);
    }

    // Shared helpers (SignInJobsTest uses them too).

    /**
     * A new backend and app process (AppHarness), and the other lists and Facebook session that
     * outlive a test; the session's cached token too, which the SDK keeps in the first test's files.
     */
    static void freshInstall() throws Exception {
        AppHarness.startServer();
        DataManager.resetLists(RuntimeEnvironment.getApplication());
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
    }

    /** Launches the app and waits until the splash chain has opened its screen. */
    static PMMainActivity start() throws Exception {
        ActivityController<PMMainActivity> c = AppHarness.launch();
        PMMainActivity a = c.get();
        assertTrue("splash did not end; popup: " + a.getFragmentManager().findFragmentByTag("POPUP"), AppHarness.waitFor(
                () -> AppHarness.screen(a) != null && !(AppHarness.screen(a) instanceof SplashFragment), 30000));
        return a;
    }

    static View show(PMMainActivity a, Class<? extends Fragment> type) {
        return AppHarness.waitForScreen(a, type, WAIT).getView();
    }

    /** Signs in from Welcome on the Login screen. */
    static void signIn(PMMainActivity a, String email, String password) {
        AppHarness.click(show(a, WelcomeFragment.class), R.id.log_in_button);
        View login = show(a, LoginFragment.class);
        AppHarness.type(login, R.id.email_edit_text, email);
        AppHarness.type(login, R.id.pass_edit_text, password);
        AppHarness.click(login, R.id.log_in_button);
    }

    /** Waits for the screen a login leads to: the user level, or home when nothing changed. */
    static Fragment signedIn(PMMainActivity a) {
        assertTrue("not signed in", AppHarness.waitFor(() -> AppHarness.screen(a) instanceof UserLevelFragment
                || AppHarness.screen(a) instanceof HomeFragment, WAIT));
        return AppHarness.screen(a);
    }

    /** The seeded user signed in, on Home with the collection loaded. */
    static PMMainActivity home() throws Exception {
        PMMainActivity a = start();
        signIn(a, EMAIL, PASSWORD);
        toHome(a);
        assertTrue(DataManager.sCollectionList.size() > 0);
        return a;
    }

    /**
     * From the screen a login leads to on to Home (the user level's accept button), and past the
     * popup of the unread welcome notification that Home shows once its content has loaded.
     */
    static void toHome(PMMainActivity a) {
        if (signedIn(a) instanceof UserLevelFragment) {
            AppHarness.click(AppHarness.screen(a).getView(), R.id.accept_button);
        }
        show(a, HomeFragment.class);
        answer(a, R.id.popup_positive_text);
    }

    /** Taps a drawer entry as the user does: the menu button, then the entry. */
    static void drawer(PMMainActivity a, int id) {
        AppHarness.click(a.findViewById(R.id.menu_button), R.id.menu_button);
        AppHarness.click(a.findViewById(id), id);
    }

    static View openAccount(PMMainActivity a) {
        Fragment before = AppHarness.screen(a);
        drawer(a, R.id.account_nav_clickable);
        assertTrue(AppHarness.waitFor(() -> AppHarness.screen(a) != before && AppHarness.screen(a) instanceof AccountFragment
                && a.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE, WAIT));
        return AppHarness.screen(a).getView();
    }

    static void changePassword(View change, String current, String chosen, String confirm) {
        AppHarness.type(change, R.id.current_edit_text, current);
        AppHarness.type(change, R.id.new_edit_text, chosen);
        AppHarness.type(change, R.id.confirm_edit_text, confirm);
        AppHarness.click(change, R.id.save_button);
    }

    /** Drawer Redeem, then sends the code; returns the code screen. */
    static View redeem(PMMainActivity a, String code) {
        drawer(a, R.id.redeem_text);
        View enter = show(a, EnterCodeFragment.class);
        AppHarness.type(enter, R.id.code_edit_text, code);
        AppHarness.click(enter, R.id.redeem_button);
        return enter;
    }

    /** Opens the Facebook SDK's active session with a token, as its login UI would. */
    static void openFacebookSession(PMMainActivity a, String token) {
        Session.openActiveSessionWithAccessToken(a, token(token), null);
        AppHarness.waitFor(() -> Session.getActiveSession().isOpened(), WAIT);
    }

    /** A Facebook access token as the SDK's login gives it. */
    static AccessToken token(String token) {
        return AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 3600000L), new Date(),
                AccessTokenSource.CLIENT_TOKEN, Arrays.asList("email"));
    }

    /** The popup (or legal popup) on screen, once it shows. */
    static View popup(PMMainActivity a) {
        AppHarness.waitFor(() -> {
            Fragment f = a.getFragmentManager().findFragmentByTag("POPUP");
            return f != null && f.getView() != null;
        }, WAIT);
        Fragment f = a.getFragmentManager().findFragmentByTag("POPUP");
        assertNotNull("no popup", f);
        return f.getView();
    }

    static String popupText(PMMainActivity a) {
        return ((TextView) popup(a).findViewById(R.id.popup_content_text)).getText().toString();
    }

    /** Asserts the popup shows the text of the string (up to its first placeholder). */
    static void assertPopup(PMMainActivity a, StringManager.ID id) {
        String expected = StringManager.getString(id).split("%")[0].trim();
        assertFalse("no text for " + id, expected.isEmpty());
        String shown = popupText(a);
        assertTrue("popup shows no " + id, shown.contains(expected));
    }

    /** Taps a popup button and waits until that popup is gone. */
    static void answer(PMMainActivity a, int button) {
        View v = popup(a);
        Fragment f = a.getFragmentManager().findFragmentByTag("POPUP");
        AppHarness.click(v, button);
        assertTrue(AppHarness.waitFor(() -> a.getFragmentManager().findFragmentByTag("POPUP") != f, WAIT));
    }

    /** Calls the backend directly (as another device would) with the app's API key; returns the JSON reply. */
    static String backend(PMMainActivity a, String call) throws Exception {
        URL url = new URL(AppHarness.server().getBaseUrl() + call + "&apiKey=" + DataManager.getApiKey(a));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
