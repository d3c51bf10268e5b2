/*
 * Drives a signed-in user's account jobs end to end through PMMainActivity, checking both what the
 * screens show and what DataManager or the backend holds afterwards. Each test gets a running
 * backend from setUp, then signs in through home(), which delegates to CatalogueJobsTest.signIn
 * and sets mController and mActivity. Both fields must be set before the popup helpers run, since
 * those read the activity's fragment manager. Popups are read from the fragment tagged "POPUP":
 * pressPositive confirms one, and dismiss closes one with back. tearDown calls AppHarness.closeApp
 * after every test.
 */
package com.belritro.privilegeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritro.privilegeplus.fragments.DetailsFragment;
import com.belritro.privilegeplus.fragments.EnterCodeFragment;
import com.belritro.privilegeplus.fragments.HelpFragment;
import com.belritro.privilegeplus.fragments.NotificationFragment;
import com.belritro.privilegeplus.fragments.RedeemMoviesFragment;
import com.belritro.privilegeplus.fragments.SettingsFragment;
import com.belritro.privilegeplus.fragments.SubtitleOptionsFragment;
import com.belritro.privilegeplus.fragments.UserLevelFragment;
import com.belritro.privilegeplus.gcm.PrivilegeGcmListenerService;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager.ID;
import com.belritro.privilegeplus.network.requests.GetDownloadCreditRequest;
import com.belritro.privilegeplus.network.requests.GetNotificationsRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The signed-in user's jobs beyond the catalogue: a forced voucher's redemption, notifications
 * (list and push), settings and help, from PMMainActivity against the stand-in backend. Sign-in
 * and the shared checks are CatalogueJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class CatalogueAccountJobsTest {

    /**
     * Kept beside the activity so a test can hand new intents to the running activity, as a tapped
     * notification does; set by home().
     */
    private ActivityController<PMMainActivity> mController;
    private PMMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Started before each test so sign-in and every later request in the test have a backend
        // to reach.
        AppHarness.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.closeApp();
    }

    @Test
    public void forcedVoucherLetsTheUserPickTheTitleToRedeem() throws Exception {
        RedeemMoviesFragment list = redeemListFromVoucher();
        ViewGroup grid = list.getView().findViewById(R.id.grid);
        // The grid fills after the screen opens, so its child count is polled until both title
        // cells are laid out.
        assertTrue(AppHarness.waitFor(() -> grid.getChildCount() == 2, 5000));
        assertEquals("Paper Lanterns", ((TextView) grid.getChildAt(0).findViewById(R.id.movie_title)).getText().toString());

        // Picking more titles than the grant's one credit is refused with a popup.
        ((CheckBox) grid.getChildAt(0).findViewById(R.id.check_box)).setChecked(true);
        ((CheckBox) grid.getChildAt(1).findViewById(R.id.check_box)).setChecked(true);
        // The popup shows only once the second box is checked, because one credit covers a single
        // pick.
        assertTrue(AppHarness.waitFor(() -> popup() != null, 5000));
        assertEquals(List.of(ID.all_credits_used), popup().mBodyIds);
        dismiss();
        // Closing the refusal leaves the second box unchecked, so only the first title is picked
        // for the redeem below.
        assertFalse(((CheckBox) grid.getChildAt(1).findViewById(R.id.check_box)).isChecked());

        // With one title picked, the redeem asks for confirmation rather than refusing.
        AppHarness.click(list.getView(), R.id.redeem_button);
        assertTrue(AppHarness.waitFor(() -> popup() != null, 5000));
        assertEquals(List.of(ID.selection_confirmation), popup().mBodyIds);
        // pressPositive taps the popup's positive text and waits for the popup to close.
        pressPositive();
        // Home loads the collection again, which the backend now sends with the title.
        ViewGroup collection = CatalogueJobsTest.waitForHome(mActivity).findViewById(R.id.content_hsv);
        AppHarness.waitFor(() -> CatalogueJobsTest.tags(collection).size() == 2, 10000);
        // 101 was owned before; 102 is the title picked from the first cell, now listed after it.
        assertEquals(List.of(101, 102), CatalogueJobsTest.tags(collection));
        // Still 3, the count the signed-in user starts with (see CatalogueJobsTest's redeeming
        // test), so redeeming under the grant spent none of the user's own credits.
        assertEquals(3, mActivity.getAvailableDownloads());
    }

    @Test
    public void rejectingForcedTitlesDropsTheGrant() throws Exception {
        RedeemMoviesFragment list = redeemListFromVoucher();
        // Confirming with nothing picked asks first, then rejects the grant.
        AppHarness.click(list.getView(), R.id.redeem_button);
        assertTrue(AppHarness.waitFor(() -> popup() != null, 5000));
        // The header, not the body, marks this as the partial-exit confirmation.
        assertEquals(ID.xofy_exit_partial_confirm_header, popup().mHeaderId);
        pressPositive();
        CatalogueJobsTest.waitForHome(mActivity);
        // The backend is asked directly: an empty forced list shows the grant is gone there, and
        // 102, one of the grant's titles, stays unredeemed locally.
        GetDownloadCreditRequest.Response credits = CatalogueJobsTest.send(new GetDownloadCreditRequest(mActivity));
        assertTrue(credits.mForcedContent.isEmpty());
        assertFalse(DataManager.getItem(102).mRedeemed);
    }

    @Test
    public void notificationsListMarksReadAndAPushOpensItsTitle() throws Exception {
        home();
        // Captured so the wait below can tell when the notifications screen's own reply has
        // replaced the list Home loaded.
        Object shownBefore = DataManager.sNotifications;
        mActivity.findViewById(R.id.notification_nav_clickable).performClick();
        AbsListView list = AppHarness.waitForScreen(mActivity, NotificationFragment.class, 5000).getView().findViewById(R.id.notification_list);
        // The screen's own GetNotifications reply replaces the list before a note is tapped.
        assertTrue(AppHarness.waitFor(() -> DataManager.sNotifications != shownBefore && list.getAdapter().getCount() == 2, 10000));
        // The welcome note was read on Home; the second is not.
        assertEquals(1, DataManager.getNotificationCount());
        // Position 1 is the second, unread note; the null view is simply passed on to the list's
        // click listener.
        list.performItemClick(null, 1, 0);
        assertTrue(AppHarness.waitFor(() -> popup() != null, 5000));
        assertEquals("New titles were added this week.", popup().mBody);
        // Opening the note marks it read, which brings the unread count to 0 and hides the menu
        // badge checked after the popup closes.
        assertTrue(AppHarness.waitFor(() -> DataManager.getNotificationCount() == 0, 10000));
        dismiss();
        assertEquals(View.GONE, mActivity.findViewById(R.id.menu_count).getVisibility());
        // The backend agrees: the note at index 1 is stored as read.
        GetNotificationsRequest.Response backend = CatalogueJobsTest.send(new GetNotificationsRequest(mActivity));
        assertTrue(backend.mNotifications.get(1).mRead);

        // Two pushes wait, each opening its own target. The first is for a title the catalogue
        // does not hold: it opens nothing.
        push("3", "999");
        push("4", "102");
        // newIntent hands the content intent to the already running activity, as tapping the
        // notification would; with title 999 unknown, the notifications screen stays.
        mController.newIntent(posted("3"));
        // The condition never holds, so this only lets the app handle the intent for 300 ms before
        // the screen is checked.
        AppHarness.waitFor(() -> false, 300);
        assertTrue(AppHarness.screen(mActivity) instanceof NotificationFragment);

        Intent open = posted("4");
        // The push's ParentProductId string reaches the content intent as an int extra.
        assertEquals(102, open.getIntExtra("ParentProductId", -1));
        mController.newIntent(open);
        DetailsFragment details = AppHarness.waitForScreen(mActivity, DetailsFragment.class, 5000);
        assertEquals(102, details.getArguments().getInt("pm.MOVIE_ID"));
        assertEquals(3, details.getArguments().getInt("pm.DETAILS_STATE"));
    }

    @Test
    public void settingsSaveThePreferencesAndOpenSubtitleOptionsInTheUs() throws Exception {
        // The region comes from the SIM's network country first.
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Set before home() launches the app, so the app already sees the US country when Settings
        // opens.
        shadowOf(phone).setNetworkCountryIso("us");
        home();
        mActivity.findViewById(R.id.settings_nav_text).performClick();
        View settings = AppHarness.waitForScreen(mActivity, SettingsFragment.class, 5000).getView();
        Spinner mobile = settings.findViewById(R.id.network_selector);
        Spinner push = settings.findViewById(R.id.push_notifications_selector);
        // setSelection on a spinner without a listener reaches no app code, so the test waits
        // until both listeners are attached.
        assertTrue(AppHarness.waitFor(() -> mobile.getOnItemSelectedListener() != null && push.getOnItemSelectedListener() != null, 5000));
        // Position 0 turns pushes off (checked below), so the starting position 1 means pushes are
        // on.
        assertEquals(1, push.getSelectedItemPosition());

        // Position 1 on the network selector stores the mobile-data preference as true and shows
        // the cellular data notice.
        mobile.setSelection(1);
        assertTrue(AppHarness.waitFor(() -> DataManager.getMobilePref(mActivity), 5000));
        assertTrue(AppHarness.waitFor(() -> popup() != null, 5000));
        assertEquals(List.of(ID.cellular_data), popup().mBodyIds);
        dismiss();
        push.setSelection(0);
        assertTrue(AppHarness.waitFor(() -> !DataManager.getNotificationPref(mActivity), 5000));

        assertEquals(View.VISIBLE, settings.findViewById(R.id.subtitle_options_text).getVisibility());
        AppHarness.click(settings, R.id.subtitle_options_text);
        AppHarness.waitForScreen(mActivity, SubtitleOptionsFragment.class, 5000);
    }

    @Test
    public void subtitleOptionsAreHiddenOutsideTheUs() throws Exception {
        home();
        // With no network country set on the phone, the stored region is GB, and Settings hides
        // the subtitle options.
        assertEquals("GB", DataManager.getStringPreference(mActivity, "pm.ISO_LOCATION"));
        mActivity.findViewById(R.id.settings_nav_text).performClick();
        View settings = AppHarness.waitForScreen(mActivity, SettingsFragment.class, 5000).getView();
        assertEquals(View.GONE, settings.findViewById(R.id.subtitle_options_text).getVisibility());
    }

    @Test
    public void helpLinksOpenTheBrowserAndMailAndShowTheVersion() throws Exception {
        home();
        mActivity.findViewById(R.id.help_nav_text).performClick();
        View help = AppHarness.waitForScreen(mActivity, HelpFragment.class, 5000).getView();
        assertEquals("Version 2.1.7", ((TextView) help.findViewById(R.id.about_info)).getText().toString());

        AppHarness.click(help, R.id.faqs_text);
        // Each link starts an ACTION_VIEW activity, and nextView takes the next one from
        // Robolectric's started-activity queue, so each check has to follow its own click.
        assertEquals("https://legal.sample-site.example/FAQ?wlc=7&country=GB&lang=en", nextView());
        AppHarness.click(help, R.id.terms_clickable);
        assertTrue(nextView().startsWith("https://legal.sample-site.example/TermsOfService?"));
        AppHarness.click(help, R.id.privacy_clickable);
        assertTrue(nextView().startsWith("https://legal.sample-site.example/PrivacyPolicy?"));

        TextView support = help.findViewById(R.id.support_contact_text);
        Spanned text = (Spanned) support.getText();
        // The support address is a clickable span inside the text, not a view with a click
        // listener, so the first span's onClick is called directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(support);
        // The mail intent comes wrapped in a chooser, so the real intent is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    private View home() throws Exception {
        mController = CatalogueJobsTest.signIn();
        mActivity = mController.get();
        return CatalogueJobsTest.waitForHome(mActivity);
    }

    /** Redeems voucher FORCED1 from the drawer, after a wrong code, and opens its title list. */
    private RedeemMoviesFragment redeemListFromVoucher() throws Exception {
        // The wrong code comes first, to check the refusal popup and that the same screen still
        // takes a second code.
        home();
        mActivity.findViewById(R.id.redeem_text).performClick();
        View enter = AppHarness.waitForScreen(mActivity, EnterCodeFragment.class, 5000).getView();
        AppHarness.type(enter, R.id.code_edit_text, "WRONG-CODE");
        AppHarness.click(enter, R.id.redeem_button);
        assertTrue(AppHarness.waitFor(() -> popup() != null, 10000));
        assertEquals(List.of(ID.invalid_code_redemption), popup().mBodyIds);
        dismiss();

        AppHarness.type(enter, R.id.code_edit_text, "FORCED1");
        AppHarness.click(enter, R.id.redeem_button);
        // One credit for two titles: the user-level screen leads to the list to pick from.
        View level = AppHarness.waitForScreen(mActivity, UserLevelFragment.class, 10000).getView();
        // Accepting on the user-level screen moves on to the list of titles the grant covers.
        AppHarness.click(level, R.id.accept_button);
        return AppHarness.waitForScreen(mActivity, RedeemMoviesFragment.class, 5000);
    }

    /**
     * Delivers a push message as GCM does, a broadcast to the app's receiver, and runs the listener
     * service it starts, which posts a notification.
     */
    private void push(String notificationId, String parentProductId) {
        Application app = RuntimeEnvironment.getApplication();
        // The action GCM uses for a received message; the extras carry the text and ids that later
        // show up in the posted notification and its intent.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("from", "stub-sender");
        message.putExtra("Message", "Now showing");
        message.putExtra("NotificationId", notificationId);
        message.putExtra("ParentProductId", parentProductId);
        app.sendBroadcast(message);
        // The condition never holds, so this only gives the broadcast 100 ms to be delivered and
        // its service started.
        AppHarness.waitFor(() -> false, 100);
        // The receiver passes the message on to the service that handles its action.
        Intent service = shadowOf(app).getNextStartedService();
        // Services started earlier in the test are skipped until one carries the message's action;
        // running out of services leaves null, which the assertNotNull below fails on.
        while (service != null && !message.getAction().equals(service.getAction())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertNotNull(service);
        // Robolectric records started services without running them, so the service is built from
        // the intent and its start command is run here; that run posts the notification.
        Robolectric.buildService(PrivilegeGcmListenerService.class, service).create().startCommand(0, 1);
    }

    /** The content intent of the notification posted with the id. */
    private static Intent posted(String notificationId) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the push's NotificationId as an int, so "4" is looked
        // up as 4.
        Notification posted = shadowOf(manager).getNotification(Integer.parseInt(notificationId));
        assertEquals("Now showing", shadowOf(posted).getContentText().toString());
        // The saved intent inside the PendingIntent is what a tap on the notification would
        // deliver.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(PMMainActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }

    /** The address of the next ACTION_VIEW the app started. */
    private String nextView() {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private void pressPositive() {
        // The popup's view is found through the "POPUP" fragment tag; the wait after the tap makes
        // sure the dialog has gone before the test goes on.
        AppHarness.click(mActivity.getFragmentManager().findFragmentByTag("POPUP").getView(), R.id.popup_positive_text);
        assertTrue(AppHarness.waitFor(() -> popup() == null, 5000));
    }

    private void dismiss() {
        CatalogueJobsTest.dismiss(mActivity);
    }

    private PopupInfo popup() {
        return CatalogueJobsTest.popup(mActivity);
    }
}
