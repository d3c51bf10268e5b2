/*
 * Drives PMMainActivity under Robolectric through sign-in, the navigation drawer and the search
 * screen, then checks the drawer's popups, the plain, episodic and extra details screens, the
 * easy-reader subtitle choice, the trailer's player choice and a bonus download's popups and
 * progress. Every test begins with signIn, which sets mActivity; popup, waitForPopup, closePopups,
 * openFromSearch and openSubtitleOptions all read that field, so they may only run after it.
 * Popups are found by the fragment tag "POPUP" and answered through their buttons, while
 * AppHarness.waitFor polls until the screen reaches the expected state or its timeout passes.
 */
package com.belritro.privilegeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritro.privilegeplus.download.DownloadInitiater;
import com.belritro.privilegeplus.fragments.DetailsFragment;
import com.belritro.privilegeplus.fragments.EpisodicDetailsFragment;
import com.belritro.privilegeplus.fragments.ExtraDetailsFragment;
import com.belritro.privilegeplus.fragments.HomeFragment;
import com.belritro.privilegeplus.fragments.LoginFragment;
import com.belritro.privilegeplus.fragments.PopupFragment;
import com.belritro.privilegeplus.fragments.SearchFragment;
import com.belritro.privilegeplus.fragments.SettingsFragment;
import com.belritro.privilegeplus.fragments.SubtitleOptionsFragment;
import com.belritro.privilegeplus.fragments.TheaterPopup;
import com.belritro.privilegeplus.fragments.UserLevelFragment;
import com.belritro.privilegeplus.fragments.WelcomeFragment;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import stubserver.StubServer;

/**
 * The drawer's search, download-info, VR and 360 items, and the rules of the details screens and
 * subtitle options that the drawer leads to, run from PMMainActivity against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DrawerAndDetailsTest {

    /**
     * The activity under test, set by signIn and replaced when a test relaunches the app, so the
     * helpers act on the latest instance.
     */
    private PMMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Started again for each test, since a test may stop the server partway through.
        AppHarness.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.closeApp();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndPopups() throws Exception {
        signIn();
        View root = mActivity.findViewById(R.id.drawer_layout);
        // The four drawer entries are checked for a visible, non-empty label before any of them is
        // tapped.
        int[] items = {R.id.search_text, R.id.retrieve_download_info_text, R.id.vr_text, R.id.panorama_text};
        for (int id : items) {
            TextView item = root.findViewById(id);
            assertEquals(View.VISIBLE, item.getVisibility());
            assertTrue(item.getText().length() > 0);
        }

        AppHarness.click(root, R.id.search_text);
        View search = AppHarness.waitForScreen(mActivity, SearchFragment.class, 5000).getView();
        // An empty search lists nothing.
        AppHarness.click(search, R.id.search_button);
        // With no text typed, the result list's adapter holds zero rows.
        assertEquals(0, ((ListView) search.findViewById(R.id.search_list)).getAdapter().getCount());

        AppHarness.click(root, R.id.retrieve_download_info_text);
        Fragment info = waitForPopup();
        // Only the opening words of the body are matched, so the rest of the wording can change
        // without failing this check.
        assertTrue(((TextView) info.getView().findViewById(R.id.popup_content_text)).getText().toString()
                .startsWith("Retrieve all information"));
        // With the connection lost, the export goes past each failed title and ends.
        AppHarness.server().stop();
        AppHarness.click(info.getView(), R.id.popup_negative_text);
        AppHarness.waitFor(() -> popup() == null, 5000);
        // Passing means the loading overlay is gone within 20 seconds; an export stuck on a failed
        // title would run out the wait and make waitFor return false.
        assertTrue(AppHarness.waitFor(() -> mActivity.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE, 20000));

        for (int id : new int[] {R.id.vr_text, R.id.panorama_text}) {
            AppHarness.click(root, id);
            // Both the VR and 360 entries open a TheaterPopup; back closes it and the wait for no
            // popup keeps the second entry from seeing the first one's popup.
            assertTrue(AppHarness.waitFor(() -> popup() instanceof TheaterPopup, 5000));
            mActivity.onBackPressed();
            AppHarness.waitFor(() -> popup() == null, 5000);
        }
    }

    @Test
    public void episodeRowsShowStreamWhenStreamingIsEnabled() throws Exception {
        signIn();
        EpisodicDetailsFragment details = openFromSearch("Northern", EpisodicDetailsFragment.class);
        AppHarness.click(details.getView(), R.id.redeem_clickable);
        AppHarness.click(waitForPopup().getView(), R.id.popup_positive_text);
        // The redeem button leaving the screen marks the redeem as finished; the result of this
        // wait is not asserted.
        AppHarness.waitFor(() -> details.getView().findViewById(R.id.redeem_clickable).getVisibility() != View.VISIBLE, 10000);
        // The episodes are listed once the app is started again on the redeemed series.
        mActivity.finish();
        // Reassigning mActivity makes the helpers below use the new launch.
        mActivity = AppHarness.launch().get();
        AppHarness.waitForScreen(mActivity, HomeFragment.class, 30000);
        // The new launch reaches Home again, whose popups must be cleared before the drawer is
        // used.
        closePopups();
        assertTrue(DataManager.getBooleanPreference(mActivity, "pm.STREAMING_ENABLED"));

        ListView episodes = openFromSearch("Northern", EpisodicDetailsFragment.class).getView().findViewById(R.id.episode_list);
        // Four children are the list header plus three episode rows, which is why the loop starts
        // at index 1.
        assertEquals(4, episodes.getChildCount());
        for (int i = 1; i < episodes.getChildCount(); i++) {
            assertEquals(View.VISIBLE, episodes.getChildAt(i).findViewById(R.id.stream_clickable).getVisibility());
        }
    }

    @Test
    public void subtitleEasyReaderIsSavedReadBackAndReset() throws Exception {
        signIn();
        // The mobile-data preference must not show through as the easy-reader choice.
        DataManager.setMobilePref(mActivity, true);
        Spinner easyReader = openSubtitleOptions();
        // Position 0 maps to easy reader off, as the reset step below shows by pairing position 0
        // with a false preference.
        assertEquals(0, easyReader.getSelectedItemPosition());

        easyReader.setSelection(1);
        // A condition that never holds makes waitFor wait out the full 300 ms, giving the
        // spinner's selection handler time to save the choice.
        AppHarness.waitFor(() -> false, 300);
        assertTrue(DataManager.getBooleanPreference(mActivity, "pm.EASY_READER"));

        // Reopening builds a new options screen, so the position shown here comes from the saved
        // preference.
        easyReader = openSubtitleOptions();
        assertEquals(1, easyReader.getSelectedItemPosition());

        // Reset acts on the options screen still shown, whose spinner easyReader holds, so its
        // position reflects the reset.
        AppHarness.click(AppHarness.screen(mActivity).getView(), R.id.reset_button);
        AppHarness.waitFor(() -> false, 300);
        assertEquals(0, easyReader.getSelectedItemPosition());
        assertFalse(DataManager.getBooleanPreference(mActivity, "pm.EASY_READER"));
    }

    @Test
    public void trailerOpensInThePreferredPlayer() throws Exception {
        signIn();
        DetailsFragment details = openFromSearch("Harbour", DetailsFragment.class);
        Intent video = new Intent(Intent.ACTION_VIEW);
        // The URL and MIME type are set the same way the details screen's trailer intent must
        // carry them, or the registered players would not match it.
        video.setDataAndType(Uri.parse(AppHarness.server().getBaseUrl() + "media/trailer-101.mp4"), "video/mp4");
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(video, player("com.example.video"));
        // The test passes only if the app picks the second registered package over the first, so
        // registration order alone does not decide the choice.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(video, player("com.sonyericsson.video"));

        AppHarness.click(details.getView(), R.id.movie_poster_image);
        // getNextStartedActivity gives null when nothing was started, hence the non-null check.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(new ComponentName("com.sonyericsson.video", "com.sonyericsson.video.Player"), started.getComponent());
    }

    /**
     * The stand-in backend sends no FileType 7 track, so the app refuses every download before
     * its confirm popup; the popup and the initiater are started here as that popup and
     * startDownload start them.
     */
    @Test
    public void bonusDownloadPromptFailureAndProgressReachTheScreen() throws Exception {
        signIn();
        ExtraDetailsFragment extra = openFromSearch("Making", ExtraDetailsFragment.class);
        // A default PopupInfo with null callbacks is enough to show the popup, which must show its
        // check box.
        mActivity.gotoPopup(new PopupInfo(), true, null, null, null);
        assertEquals(View.VISIBLE, waitForPopup().getView().findViewById(R.id.popup_check_box).getVisibility());
        mActivity.onBackPressed();
        AppHarness.waitFor(() -> popup() == null, 5000);

        BaseItem bonus = DataManager.getItem(301);
        // Every request under /media/ now answers 404 before the initiater runs, which ends in the
        // network-error popup.
        failMedia();
        new DownloadInitiater(bonus, mActivity, extra);
        TextView header = waitForPopup().getView().findViewById(R.id.popup_title_text);
        assertEquals(StringManager.getString(StringManager.ID.general_network_error), header.getText().toString());
        // The item still holds a manifest object afterwards; its mMovieUrl supplies the URI for
        // the broadcast below.
        assertNotNull(bonus.getDashManifest());
        mActivity.onBackPressed();
        AppHarness.waitFor(() -> popup() == null, 5000);

        Intent update = new Intent("DOWNLOAD_UPDATE");
        update.putExtra("DOWNLOAD_STATE", 1);
        update.putExtra("DOWNLOAD_PROGRESS", 42f);
        // The URI extra carries the bonus item's movie URL; the assertion shows the extra screen
        // took the update as its own and set its bar from the float 42f to progress 42.
        update.putExtra("DOWNLOAD_URI", bonus.getDashManifest().mMovieUrl);
        mActivity.sendBroadcast(update);
        AppHarness.waitFor(() -> false, 300);
        assertEquals(42, ((ProgressBar) extra.getView().findViewById(R.id.downloading_bar)).getProgress());
    }

    /** Makes the stand-in backend answer 404 for media, so a manifest cannot be fetched. */
    private static void failMedia() throws Exception {
        // Reflection reaches the StubServer's private HttpServer so a context can be added to the
        // running server.
        Field field = StubServer.class.getDeclaredField("mServer");
        field.setAccessible(true);
        ((HttpServer) field.get(AppHarness.server())).createContext("/media/", exchange -> {
            // A length of -1 sends the 404 with no body, and close ends the exchange.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
    }

    private static ResolveInfo player(String packageName) {
        // The package manager needs activityInfo with its package, class name and applicationInfo
        // to resolve the intent to a component; the class name is the package plus ".Player", the
        // same form as the ComponentName asserted in the trailer test.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Player";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    /** Signs the seeded user in from Welcome and closes the popups that Home opens. */
    private void signIn() throws Exception {
        // Each call launches a new activity and replaces mActivity.
        mActivity = AppHarness.launch().get();
        WelcomeFragment welcome = AppHarness.waitForScreen(mActivity, WelcomeFragment.class, 30000);
        AppHarness.click(welcome.getView(), R.id.log_in_button);
        View login = AppHarness.waitForScreen(mActivity, LoginFragment.class, 5000).getView();
        AppHarness.type(login, R.id.email_edit_text, "user@example.com");
        AppHarness.type(login, R.id.pass_edit_text, "password1");
        AppHarness.click(login, R.id.log_in_button);
        // The user-level screen may come first; it is accepted.
        AppHarness.waitFor(() -> AppHarness.screen(mActivity) instanceof UserLevelFragment
                || AppHarness.screen(mActivity) instanceof HomeFragment, 20000);
        // Accepting the level screen moves on to Home.
        if (AppHarness.screen(mActivity) instanceof UserLevelFragment) {
            AppHarness.click(AppHarness.screen(mActivity).getView(), R.id.accept_button);
        }
        AppHarness.waitForScreen(mActivity, HomeFragment.class, 20000);
        closePopups();
    }

    /** Closes the notification popups that Home opens. */
    private void closePopups() {
        // Two seconds lets Home's popups appear before the loop first looks.
        AppHarness.waitFor(() -> false, 2000);
        // Each positive tap may reveal the next queued popup, so the tag is looked up again on
        // each pass; the loop stops at the first result that is not a PopupFragment, null
        // included.
        for (Fragment p = popup(); p instanceof PopupFragment; p = popup()) {
            AppHarness.click(p.getView(), R.id.popup_positive_text);
            AppHarness.waitFor(() -> false, 300);
        }
    }

    private Fragment popup() {
        // All popups share the "POPUP" tag, so this returns the current one or null.
        return mActivity.getFragmentManager().findFragmentByTag("POPUP");
    }

    private Fragment waitForPopup() {
        // Both the fragment and its view must exist, since callers read views from it at once.
        assertTrue(AppHarness.waitFor(() -> popup() != null && popup().getView() != null, 5000));
        return popup();
    }

    private <T> T openFromSearch(String text, Class<T> screen) {
        AppHarness.click(mActivity.findViewById(R.id.drawer_layout), R.id.search_text);
        View search = AppHarness.waitForScreen(mActivity, SearchFragment.class, 5000).getView();
        AppHarness.type(search, R.id.search_edittext, text);
        AppHarness.click(search, R.id.search_button);
        ((ListView) search.findViewById(R.id.search_list)).performItemClick(null, 0, 0);
        // The class passed fixes the returned type; the wait fails if another screen opens
        // instead.
        T details = AppHarness.waitForScreen(mActivity, screen, 5000);
        // Without a FileType 7 track from the stand-in, the details screens say "content not
        // found" when they look up the download information.
        closePopups();
        return details;
    }

    private Spinner openSubtitleOptions() {
        AppHarness.click(mActivity.findViewById(R.id.drawer_layout), R.id.settings_nav_text);
        View settings = AppHarness.waitForScreen(mActivity, SettingsFragment.class, 5000).getView();
        AppHarness.click(settings, R.id.subtitle_options_text);
        View options = AppHarness.waitForScreen(mActivity, SubtitleOptionsFragment.class, 5000).getView();
        // The short wait lets the spinner fill its entries and settle its first selection before
        // callers read or change it.
        AppHarness.waitFor(() -> false, 300);
        return options.findViewById(R.id.easy_reader_selector);
    }
}
