/*
 * Signs the seeded user in through the real Welcome and Login screens, then drives
 * PMMainActivity's catalogue screens and checks both what they lay out and what DataManager holds.
 * The static helpers here are also used by CatalogueAccountJobsTest. signIn launches the app and
 * signs a user in, waitForHome waits out Home's load, send runs one request through the app's
 * network queue, and popup reads the shown dialog's PopupInfo from the fragment tagged "POPUP".
 * Titles are identified by the movie ids set as view tags, which tags reads in layout order. Each
 * test launches its own app after setUp starts the backend, and tearDown closes it.
 */
package com.belritro.privilegeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.privilegeplus.fragments.DetailsFragment;
import com.belritro.privilegeplus.fragments.EpisodicDetailsFragment;
import com.belritro.privilegeplus.fragments.ExtraDetailsFragment;
import com.belritro.privilegeplus.fragments.ExtrasFragment;
import com.belritro.privilegeplus.fragments.GenreFragment;
import com.belritro.privilegeplus.fragments.HomeFragment;
import com.belritro.privilegeplus.fragments.LoginFragment;
import com.belritro.privilegeplus.fragments.MyContentFragment;
import com.belritro.privilegeplus.fragments.SearchFragment;
import com.belritro.privilegeplus.fragments.SelectionFragment;
import com.belritro.privilegeplus.fragments.ThemeFragment;
import com.belritro.privilegeplus.fragments.ThemeGridFragment;
import com.belritro.privilegeplus.fragments.UserLevelFragment;
import com.belritro.privilegeplus.fragments.WelcomeFragment;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager.ID;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.BonusItem;
import com.belritro.privilegeplus.network.data.MovieItem;
import com.belritro.privilegeplus.network.data.SeriesItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetContentRequest;
import com.belritro.privilegeplus.ui.HorizontalScrollView.HListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue jobs (Home, collection, extras, genres, themes, search, details, redeeming a
 * title) run from PMMainActivity against the stand-in backend, with the seeded user signed in on
 * the Login screen. A wide screen lays out every item of the Home rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class CatalogueJobsTest {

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
    public void homeChainFillsRowsAndARowItemOpensDetails() throws Exception {
        View home = home();
        HListView content = home.findViewById(R.id.content_hsv);
        // Each Home row shows one content list: 101 is the owned title, 102 to 104 and 201 are the
        // titles to redeem, and 301 and 302 are the extras.
        assertEquals(List.of(101), tags(content));
        assertEquals(List.of(102, 103, 104, 201), tags(home.findViewById(R.id.selection_hsv)));
        assertEquals(List.of(301, 302), tags(home.findViewById(R.id.extras_hsv)));
        // The carousel features and the brick row both come to three.
        assertEquals(3, DataManager.sFeatureList.size());
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.brick_hsv)).getChildCount());
        assertNotNull(DataManager.sTheaterSkins);

        content.getChildAt(0).findViewById(R.id.movie_poster_image).performClick();
        DetailsFragment details = AppHarness.waitForScreen(mActivity, DetailsFragment.class, 5000);
        assertEquals(101, details.getArguments().getInt("pm.MOVIE_ID"));
        // The title fills in after the screen opens, so it is waited for rather than read at once.
        assertEquals("The Long Harbour", waitForText(details.getView(), R.id.title_text, "The Long Harbour"));
    }

    @Test
    public void myCollectionFromTheDrawerListsOwnedTitles() throws Exception {
        home();
        mActivity.findViewById(R.id.my_content_nav_text).performClick();
        View grid = AppHarness.waitForScreen(mActivity, MyContentFragment.class, 5000).getView().findViewById(R.id.movie_grid);
        // The wait's result is not checked; an empty grid fails the assertEquals below instead.
        AppHarness.waitFor(() -> ((ViewGroup) grid).getChildCount() > 0, 5000);
        assertEquals(List.of(101), tags((ViewGroup) grid));

        ((ViewGroup) grid).getChildAt(0).findViewById(R.id.movie_poster_image).performClick();
        DetailsFragment details = AppHarness.waitForScreen(mActivity, DetailsFragment.class, 5000);
        assertEquals(101, details.getArguments().getInt("pm.MOVIE_ID"));
    }

    @Test
    public void extrasFromHomeOpenExtraDetails() throws Exception {
        View home = home();
        AppHarness.click(home, R.id.extras_clickable);
        ViewGroup grid = AppHarness.waitForScreen(mActivity, ExtrasFragment.class, 5000).getView().findViewById(R.id.movie_grid);
        AppHarness.waitFor(() -> grid.getChildCount() == 2, 5000);
        assertEquals(List.of(301, 302), tags(grid));

        // The VR extra (bonus type 6) has no details page: the tap leaves the grid showing.
        grid.getChildAt(1).findViewById(R.id.movie_poster_image).performClick();
        // The condition never holds, so this only lets the tap be handled for 300 ms before the
        // screen is checked.
        AppHarness.waitFor(() -> false, 300);
        assertTrue(AppHarness.screen(mActivity) instanceof ExtrasFragment);

        grid.getChildAt(0).findViewById(R.id.movie_poster_image).performClick();
        ExtraDetailsFragment details = AppHarness.waitForScreen(mActivity, ExtraDetailsFragment.class, 5000);
        assertEquals(301, details.getArguments().getInt("pm.BONUS_ID"));
    }

    @Test
    public void genresFromHomeOpenAGenreAndItsTitle() throws Exception {
        View home = home();
        AppHarness.click(home, R.id.selection_clickable);
        AbsListView list = AppHarness.waitForScreen(mActivity, SelectionFragment.class, 5000).getView().findViewById(R.id.selection_list);
        // The wait needs all four genres in the adapter and at least three rows laid out, because
        // getChildAt(2) below reads the third row.
        assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() == 4 && list.getChildCount() > 2, 10000));
        // Genres with no redeemable title are dropped; the seed's four all have one.
        assertEquals("Drama", ((TextView) list.getChildAt(0).findViewById(R.id.genre_header)).getText().toString());
        assertEquals(List.of(104, 201), tags(list.getChildAt(0).findViewById(R.id.genre_hsv)));

        // The third genre row is Comedy, whose grid holds only title 102.
        list.getChildAt(2).findViewById(R.id.genre_clickable).performClick();
        View genre = AppHarness.waitForScreen(mActivity, GenreFragment.class, 5000).getView();
        assertEquals("Comedy", ((TextView) genre.findViewById(R.id.title_text)).getText().toString());
        ViewGroup grid = genre.findViewById(R.id.movie_grid);
        AppHarness.waitFor(() -> grid.getChildCount() == 1, 5000);
        assertEquals(List.of(102), tags(grid));

        grid.getChildAt(0).findViewById(R.id.movie_poster_image).performClick();
        DetailsFragment details = AppHarness.waitForScreen(mActivity, DetailsFragment.class, 5000);
        assertEquals(102, details.getArguments().getInt("pm.MOVIE_ID"));
        // Titles opened from a genre grid carry details state 3, as they do from a theme grid or a
        // search.
        assertEquals(3, details.getArguments().getInt("pm.DETAILS_STATE"));

        // Back twice (the back stack popped, as the platform's back does): the genre, then the
        // genre list, still filled.
        mActivity.popFragmentBackStack();
        AppHarness.waitForScreen(mActivity, GenreFragment.class, 5000);
        mActivity.popFragmentBackStack();
        AbsListView again = AppHarness.waitForScreen(mActivity, SelectionFragment.class, 5000).getView().findViewById(R.id.selection_list);
        // The genre list still has its four genres after the pops, with no fresh reply waited for.
        assertEquals(4, again.getAdapter().getCount());
    }

    @Test
    public void themesOpenFromTheCarouselAndBricks() throws Exception {
        View home = home();
        // Carousel feature 0 is theme 1 with display type 1: the list page.
        carouselImage(home, 0).performClick();
        ThemeFragment theme = AppHarness.waitForScreen(mActivity, ThemeFragment.class, 5000);
        AbsListView list = theme.getView().findViewById(R.id.theme_list);
        assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() == 4, 10000));
        assertEquals("Weekend Picks", waitForText(list, R.id.theme_title, "Weekend Picks"));
        list.performItemClick(null, 1, 0);
        assertEquals(101, AppHarness.waitForScreen(mActivity, DetailsFragment.class, 5000).getArguments().getInt("pm.MOVIE_ID"));

        // Brick 1 is theme 2 with display type 2: the grid page.
        mActivity.findViewById(R.id.home_button).performClick();
        home = waitForHome();
        ViewGroup bricks = home.findViewById(R.id.brick_hsv);
        bricks.getChildAt(1).findViewById(R.id.brick_image).performClick();
        AbsListView grid = AppHarness.waitForScreen(mActivity, ThemeGridFragment.class, 5000).getView().findViewById(R.id.theme_grid);
        assertTrue(AppHarness.waitFor(() -> grid.getAdapter().getCount() == 2, 10000));
        grid.performItemClick(null, 1, 0);
        DetailsFragment details = AppHarness.waitForScreen(mActivity, DetailsFragment.class, 5000);
        assertEquals(103, details.getArguments().getInt("pm.MOVIE_ID"));
        assertEquals(3, details.getArguments().getInt("pm.DETAILS_STATE"));

        // Brick 2 carries an external URL: the browser opens it.
        mActivity.findViewById(R.id.home_button).performClick();
        waitForHome().<ViewGroup>findViewById(R.id.brick_hsv).getChildAt(2).findViewById(R.id.brick_image).performClick();
        // Robolectric records the started browser intent instead of opening anything, and
        // getNextStartedActivity takes it from that record.
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/film-notes", browser.getDataString());
    }

    @Test
    public void searchFindsATitleAndOpensIt() throws Exception {
        home();
        mActivity.findViewById(R.id.search_text).performClick();
        View screen = AppHarness.waitForScreen(mActivity, SearchFragment.class, 5000).getView();
        AbsListView results = screen.findViewById(R.id.search_list);

        // A query that matches nothing lists nothing.
        AppHarness.type(screen, R.id.search_edittext, "zzz");
        AppHarness.click(screen, R.id.search_button);
        // Counted right after the tap with no wait, so the result list is filled during the click
        // itself.
        assertEquals(0, results.getAdapter().getCount());

        AppHarness.type(screen, R.id.search_edittext, "orchard");
        AppHarness.click(screen, R.id.search_button);
        // Titles are searched in the collection, the extras, then the redeemable list.
        assertEquals(2, results.getAdapter().getCount());
        // Results follow the search order: extra 302 comes before redeemable title 103, so item 1
        // opens 103.
        assertEquals(302, ((BaseItem) results.getAdapter().getItem(0)).mMovieId);
        results.performItemClick(null, 1, 0);
        DetailsFragment details = AppHarness.waitForScreen(mActivity, DetailsFragment.class, 5000);
        assertEquals(103, details.getArguments().getInt("pm.MOVIE_ID"));
        assertEquals(3, details.getArguments().getInt("pm.DETAILS_STATE"));
    }

    @Test
    public void detailsShowMetadataForAFilmASeriesAndAnExtra() throws Exception {
        home();
        // An id the catalogue does not hold is refused and nothing opens.
        BaseItem unknown = new MovieItem();
        unknown.mMovieId = 999;
        // Title 999 is in none of the loaded lists, so no details screen opens.
        mActivity.gotoDetails(unknown, 0);
        AppHarness.waitFor(() -> false, 300);
        assertTrue(AppHarness.screen(mActivity) instanceof HomeFragment);

        mActivity.gotoDetails(DataManager.getItem(101), 0);
        View film = AppHarness.waitForScreen(mActivity, DetailsFragment.class, 5000).getView();
        waitForText(film, R.id.title_text, "The Long Harbour");
        assertEquals("2021", ((TextView) film.findViewById(R.id.year_text)).getText().toString());

        mActivity.gotoDetails(DataManager.getItem(201), 3);
        // A series item opens the episodic details screen, not the film one.
        View series = AppHarness.waitForScreen(mActivity, EpisodicDetailsFragment.class, 5000).getView();
        waitForText(series, R.id.title_text, "Northern Lights Station");

        mActivity.gotoDetails(DataManager.getItem(301), 0);
        View extra = AppHarness.waitForScreen(mActivity, ExtraDetailsFragment.class, 5000).getView();
        waitForText(extra, R.id.title_text, "Making The Long Harbour");
    }

    @Test
    public void redeemingTitlesSpendsCreditsAndWarnsWhenFewAreLeft() throws Exception {
        View home = home();
        // The seeded user starts with 3 credits; each redeem below spends one.
        assertEquals(3, mActivity.getAvailableDownloads());
        selectionPoster(home, 102).performClick();
        View film = AppHarness.waitForScreen(mActivity, DetailsFragment.class, 5000).getView();
        redeem(film);
        assertTrue(AppHarness.waitFor(() -> mActivity.getAvailableDownloads() == 2, 10000));
        // After the count drops, a short wait checks that no popup follows: at 2 credits left the
        // app gives no warning, unlike at 1 below.
        AppHarness.waitFor(() -> false, 300);
        assertNull(popup());
        assertTrue(DataManager.getItem(102).mRedeemed);

        // A series redeemed from its episodic page leaves 1 credit: the app warns.
        mActivity.gotoDetails(DataManager.getItem(201), 3);
        View series = AppHarness.waitForScreen(mActivity, EpisodicDetailsFragment.class, 5000).getView();
        redeem(series);
        assertTrue(AppHarness.waitFor(() -> popup() != null, 10000));
        assertEquals(List.of(ID.credits_1_left), popup().mBodyIds);
        assertEquals(1, mActivity.getAvailableDownloads());
        assertTrue(DataManager.getItem(201).mRedeemed);
        dismiss(mActivity);
        // Its episodes now show below the header.
        ListView episodes = series.findViewById(R.id.episode_list);
        // The header row counts toward the adapter, so more entries than headers means at least
        // one episode is listed.
        assertTrue(episodes.getAdapter().getCount() > episodes.getHeaderViewsCount());

        // A title marked coming soon cannot be redeemed: the app shows the backend's refusal.
        mActivity.gotoDetails(DataManager.getItem(104), 3);
        redeem(AppHarness.waitForScreen(mActivity, DetailsFragment.class, 5000).getView());
        assertTrue(AppHarness.waitFor(() -> popup() != null, 10000));
        // The refusal shows with the network error header, and the count stays at 1, so nothing
        // was spent.
        assertEquals(ID.network_error, popup().mHeaderId);
        assertEquals(1, mActivity.getAvailableDownloads());
        dismiss(mActivity);

        // The redeemed titles come back from the backend as owned: My collection lists them.
        mActivity.findViewById(R.id.home_button).performClick();
        waitForHome();
        mActivity.findViewById(R.id.my_content_nav_text).performClick();
        ViewGroup grid = AppHarness.waitForScreen(mActivity, MyContentFragment.class, 5000).getView().findViewById(R.id.movie_grid);
        AppHarness.waitFor(() -> grid.getChildCount() == 3, 5000);
        // 104 was refused, so the collection holds the owned 101 and the two titles redeemed
        // above.
        assertEquals(List.of(101, 102, 201), tags(grid));
    }

    @Test
    public void aSeriesRedeemTheBackendRefusesShowsTheErrorAndChangesNothing() throws Exception {
        // The second seeded account starts with 0 credits, and this test never waits for Home's
        // rows.
        mController = signIn("spent@example.com");
        mActivity = mController.get();
        mActivity.gotoDetails(DataManager.getItem(201), 3);
        redeem(AppHarness.waitForScreen(mActivity, EpisodicDetailsFragment.class, 5000).getView());
        // The backend refuses 201 (no credits left) inside an overall success.
        assertTrue(AppHarness.waitFor(() -> popup() != null, 10000));
        assertEquals(ID.network_error, popup().mHeaderId);
        assertEquals(0, mActivity.getAvailableDownloads());
        assertFalse(DataManager.getItem(201).mRedeemed);
    }

    @Test
    public void contentListsFollowTheirListTypeAndAnUnchangedHashKeepsTheCache() throws Exception {
        home();
        // List type 1 is the collection, 0 the titles to redeem, 2 the extras.
        assertEquals(List.of(101), ids(DataManager.sCollectionList));
        assertEquals(List.of(102, 103, 104, 201), ids(DataManager.sRedeemableList));
        assertEquals(List.of(301, 302), ids(DataManager.sExtraList));
        assertTrue(DataManager.getItem(101).mRedeemed);
        assertTrue(DataManager.getItem(201) instanceof SeriesItem);
        assertTrue(DataManager.getItem(301) instanceof BonusItem);

        // The stored hash is the backend's: sent back, nothing has changed and no list comes.
        String hash = DataManager.getStringPreference(mActivity, "pm.CONTENT_HASH");
        // The arguments ask for list type 1, the collection; with the stored hash the reply
        // carries no list, while a stale hash gets the current hash and the full list back.
        GetContentRequest.Response same = send(new GetContentRequest(mActivity, "EN", 1, null, hash));
        assertNull(same.mContentList);
        GetContentRequest.Response stale = send(new GetContentRequest(mActivity, "EN", 1, null, "stale"));
        assertEquals(hash, stale.mHash);
        assertEquals(List.of(101), ids(stale.mContentList));

        // Home loaded again sends that hash and keeps the cached collection as it is.
        List<BaseItem> cached = DataManager.sCollectionList;
        mActivity.findViewById(R.id.home_button).performClick();
        waitForHome();
        // assertSame checks that the cached list is the very same object, not a reload with equal
        // contents.
        assertSame(cached, DataManager.sCollectionList);
        assertEquals(hash, DataManager.getStringPreference(mActivity, "pm.CONTENT_HASH"));
    }

    /**
     * Signs in, stores the controller and activity in the fields, and returns Home's view once its
     * rows are laid out.
     */
    private View home() throws Exception {
        mController = signIn();
        mActivity = mController.get();
        return waitForHome(mActivity);
    }

    /**
     * Launches the app, signs the seeded user in from Welcome as a user does, and waits for the
     * end of Home's load (the unread welcome notification's popup), which it closes.
     */
    static ActivityController<PMMainActivity> signIn() throws Exception {
        // Uses the seeded account that owns 101 and has 3 credits.
        return signIn("user@example.com");
    }

    static ActivityController<PMMainActivity> signIn(String email) throws Exception {
        ActivityController<PMMainActivity> controller = AppHarness.launch();
        PMMainActivity activity = controller.get();
        // The long timeout covers the splash chain's requests, which run before Welcome shows.
        View welcome = AppHarness.waitForScreen(activity, WelcomeFragment.class, 20000).getView();
        AppHarness.click(welcome, R.id.log_in_button);
        View login = AppHarness.waitForScreen(activity, LoginFragment.class, 5000).getView();
        AppHarness.type(login, R.id.email_edit_text, email);
        AppHarness.type(login, R.id.pass_edit_text, "password1");
        AppHarness.click(login, R.id.log_in_button);
        // Sign-in ends on Home, or on the user-level screen when the account has a grant to accept
        // first; accepting it lets sign-in carry on until the welcome popup shows.
        AppHarness.waitFor(() -> AppHarness.screen(activity) instanceof HomeFragment
                || AppHarness.screen(activity) instanceof UserLevelFragment, 20000);
        if (AppHarness.screen(activity) instanceof UserLevelFragment) {
            AppHarness.click(AppHarness.screen(activity).getView(), R.id.accept_button);
        }
        assertTrue(AppHarness.waitFor(() -> popup(activity) != null, 20000));
        // Checking the body makes sure the popup is the welcome notification and not an error from
        // the load.
        assertEquals("Welcome! Your films are waiting.", popup(activity).mBody);
        dismiss(activity);
        return controller;
    }

    /** Waits until Home shows with its rows laid out, and returns its view. */
    static View waitForHome(PMMainActivity activity) {
        View home = AppHarness.waitForScreen(activity, HomeFragment.class, 10000).getView();
        // Home counts as loaded only when no popup shows and both the brick row and the collection
        // row have children, so callers can read the rows at once; an account with an empty
        // collection fails this wait.
        assertTrue(AppHarness.waitFor(() -> popup(activity) == null
                && ((ViewGroup) home.findViewById(R.id.brick_hsv)).getChildCount() > 0
                && ((ViewGroup) home.findViewById(R.id.content_hsv)).getChildCount() > 0, 20000));
        return home;
    }

    private View waitForHome() {
        return waitForHome(mActivity);
    }

    /** Sends a request through the app's network queue and returns its response. */
    @SuppressWarnings("unchecked")
    static <T extends ApiRequest.ApiResponse> T send(ApiRequest request) {
        // A list is used as the holder because the lambda and the anonymous listener can only
        // capture effectively final locals.
        List<ApiRequest.ApiResponse> out = new ArrayList<>();
        // The listener is set on the request itself, so the reply is captured here.
        request.mResponseListener = new NetworkResponseListener() {
            @Override
            public void receivedResponse(ApiRequest r, ApiRequest.ApiResponse response) {
                out.add(response);
            }

            @Override
            public void failedWithException(ApiRequest r, Exception e) {
                // A failed request becomes an assertion error instead of an empty result.
                throw new AssertionError(e);
            }
        };
        NetworkManager.getInstance().queueNetworkRequest(request);
        assertTrue(AppHarness.waitFor(() -> !out.isEmpty(), 10000));
        // Only the first reply is returned, and the cast is unchecked: a caller that declares the
        // wrong response type gets a ClassCastException where it assigns the result.
        return (T) out.get(0);
    }

    /** Taps a redeem button and confirms. */
    private void redeem(View details) {
        // The redeem control may be missing or hidden until the details load, so the test waits
        // until it is visible before tapping it.
        AppHarness.waitFor(() -> details.findViewById(R.id.redeem_clickable) != null
                && details.findViewById(R.id.redeem_clickable).getVisibility() == View.VISIBLE, 10000);
        AppHarness.click(details, R.id.redeem_clickable);
        assertTrue(AppHarness.waitFor(() -> popup() != null, 5000));
        PopupInfo confirm = popup();
        assertEquals(ID.selection_confirmation, confirm.mBodyIds.get(0));
        AppHarness.click(mActivity.getFragmentManager().findFragmentByTag("POPUP").getView(), R.id.popup_positive_text);
        // Identity is compared, so the wait ends when the confirmation either closes or is
        // replaced by the next popup (a warning or an error), which the caller then checks.
        assertTrue(AppHarness.waitFor(() -> popup() != confirm, 5000));
    }

    private View selectionPoster(View home, int id) {
        ViewGroup row = home.findViewById(R.id.selection_hsv);
        // An id that is not laid out in the row gives index -1, getChildAt returns null, and the
        // findViewById call throws a NullPointerException.
        return row.getChildAt(tags(row).indexOf(id)).findViewById(R.id.movie_poster_image);
    }

    /** The carousel page image that opens feature i. */
    private static View carouselImage(View home, int i) {
        ViewGroup pager = home.findViewById(R.id.flipper);
        for (int p = 0; p < pager.getChildCount(); p++) {
            View image = pager.getChildAt(p).findViewById(R.id.movie_image);
            // Comparing through Integer.valueOf(i).equals also copes with an image whose tag is
            // null.
            if (Integer.valueOf(i).equals(image.getTag())) {
                return image;
            }
        }
        throw new AssertionError("no carousel page for feature " + i);
    }

    private static String waitForText(View root, int id, String text) {
        // The wait's result is not asserted; the text is returned as it stands, so the caller's
        // assertEquals reports what was actually shown.
        AppHarness.waitFor(() -> root.findViewById(id) != null
                && text.equals(((TextView) root.findViewById(id)).getText().toString()), 10000);
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<Integer> ids(List<BaseItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (BaseItem item : items) {
            ids.add(item.mMovieId);
        }
        return ids;
    }

    /** The movie ids tagged on a row's or grid's laid-out children. */
    static List<Integer> tags(ViewGroup row) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Every child's tag must be an Integer movie id, or the cast fails.
            ids.add((Integer) row.getChildAt(i).getTag());
        }
        return ids;
    }

    /** Closes the shown popup with back, as the user does. */
    static void dismiss(PMMainActivity activity) {
        // Back goes through the activity, so the popup closes the same way as when the user
        // presses back.
        activity.onBackPressed();
        assertTrue(AppHarness.waitFor(() -> popup(activity) == null, 5000));
    }

    private PopupInfo popup() {
        return popup(mActivity);
    }

    /** What the shown popup says, or null when none shows. */
    static PopupInfo popup(PMMainActivity activity) {
        Fragment f = activity.getFragmentManager().findFragmentByTag("POPUP");
        // Returns null both when no popup fragment is shown and when it has no arguments;
        // otherwise it returns the PopupInfo stored under the popup's serializable key.
        return f == null || f.getArguments() == null ? null
                : (PopupInfo) f.getArguments().getSerializable("PM.serializable_extra_info");
    }
}
