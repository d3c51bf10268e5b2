/*
 * Checks the manager rules that start-up rests on: how StringManager picks between a cached
 * language pack and the bundled strings, how DataManager stores credentials encrypted, and how the
 * cached content list keeps its download state. It also covers log-out, LocationHelper's country
 * and language codes, and ContentLevelManager's home order for each level. setUp starts the HTTP
 * server through AppHarness and calls restart, so each test begins with DataManager's in-memory
 * statics cleared and only its files left. Tests write through the managers, call restart, then
 * read back to see what lasted. The default Locale is saved when the instance is built and
 * restored after each test, because several tests change it.
 */
package com.belritro.privilegeplus.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.belritro.privilegeplus.AppHarness;
import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.fragments.SplashFragment;
import com.belritro.privilegeplus.network.NetworkRulesTest;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.ProductTrack;
import com.belritro.privilegeplus.network.requests.GetContentRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Rules of the managers that the start-up and the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ManagerRulesTest {

    /**
     * Captured when JUnit builds the instance, before any test changes the default, so tearDown
     * can put the JVM's locale back.
     */
    private final Locale mLocale = Locale.getDefault();
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // The server must be up before the tests that launch the app or send requests through
        // NetworkRulesTest.
        AppHarness.startServer();
        mContext = RuntimeEnvironment.getApplication();
        // Each test then reads only what DataManager has on disk, not values left in statics by an
        // earlier test.
        restart();
    }

    @After
    public void tearDown() {
        // Locale.setDefault is process-wide, so without this a FRANCE or vi-VN default would
        // change the language later tests resolve.
        Locale.setDefault(mLocale);
    }

    @Test
    public void stringsComeFromTheCachedPackOrTheBundledOne() throws Exception {
        Locale.setDefault(Locale.UK);
        // With a UK locale and no cached pack, the bundled English strings are loaded, and
        // formatString fills the single %s with "3".
        StringManager.initManager(mContext);
        assertEquals("OK", StringManager.getString(StringManager.ID.ok));
        assertEquals("Select your titles: 3 left", StringManager.formatString(StringManager.ID.select_your_titles, "3"));
        // A missing argument leaves the pattern as it is.
        assertEquals("Delete episode %s, %s, from this device?", StringManager.formatString(StringManager.ID.delete_confirm_episode, "1"));

        // A cached pack replaces the bundled strings altogether; a broken one falls back to them.
        pack("EN", "{\"ok\":\"Cached OK\"}");
        StringManager.initManager(mContext);
        assertEquals("Cached OK", StringManager.getString(StringManager.ID.ok));
        // The EN pack holds only ok, so cancel comes back empty rather than from the bundled file:
        // a pack is used whole, not merged.
        assertEquals("", StringManager.getString(StringManager.ID.cancel));
        // Truncated JSON that cannot parse, so initManager goes back to the bundled "OK".
        pack("EN", "{\"ok\":");
        StringManager.initManager(mContext);
        assertEquals("OK", StringManager.getString(StringManager.ID.ok));

        // A language with no bundled file uses its pack, else the English pack, else en.json.
        Locale.setDefault(Locale.FRANCE);
        // No FR file exists yet, so a French locale reads the EN pack.
        pack("EN", "{\"ok\":\"English pack\"}");
        StringManager.initManager(mContext);
        assertEquals("English pack", StringManager.getString(StringManager.ID.ok));
        // Once an FR pack exists it takes precedence over the EN one.
        pack("FR", "{\"ok\":\"D'accord\"}");
        StringManager.initManager(mContext);
        assertEquals("D'accord", StringManager.getString(StringManager.ID.ok));
        // Removing both cache files leaves only the last fallback, the bundled English strings.
        new File(mContext.getCacheDir(), "FR").delete();
        new File(mContext.getCacheDir(), "EN").delete();
        StringManager.initManager(mContext);
        assertEquals("OK", StringManager.getString(StringManager.ID.ok));

        // Vietnamese packs are cached under VN.
        Locale.setDefault(new Locale("vi", "VN"));
        // The file is named VN, the country, not vi, the language; the check is that the text
        // comes back unchanged.
        pack("VN", "{\"ok\":\"\u0110\u01b0\u1ee3c\"}");
        StringManager.initManager(mContext);
        assertEquals("\u0110\u01b0\u1ee3c", StringManager.getString(StringManager.ID.ok));
    }

    @Test
    public void credentialsAreStoredEncryptedAndReadBackAfterRestart() throws Exception {
        DataManager.setApiKey(mContext, "AK-plain-1");
        DataManager.setSession(mContext, "SESSION-plain-2");
        DataManager.setNonce(mContext, "NONCE-plain-3");
        DataManager.setPreference(mContext, DataManager.USER_EMAIL, "user@example.com");
        // Pairs of storage file name and plain value, checked against the raw file bytes.
        String[][] files = {{"pm.LOCAL_API_KEY", "AK-plain-1"}, {"pm.SESSION_ID", "SESSION-plain-2"},
                {"pm.USER_NOUNCE", "NONCE-plain-3"}, {DataManager.USER_EMAIL, "user@example.com"}};
        for (String[] f : files) {
            // ISO_8859_1 maps each byte to one char, so any bytes decode, and contains finds the
            // plain value if it was written unencrypted in a single-byte form.
            String stored = new String(Files.readAllBytes(mContext.getFileStreamPath(f[0]).toPath()), StandardCharsets.ISO_8859_1);
            assertFalse(f[0], stored.contains(f[1]));
        }

        // With the statics cleared, the getters must decrypt from the files, which proves the
        // round trip.
        restart();
        assertEquals("AK-plain-1", DataManager.getApiKey(mContext));
        assertEquals("SESSION-plain-2", DataManager.getSession(mContext));
        assertEquals("NONCE-plain-3", DataManager.getNonce(mContext));
        assertEquals("user@example.com", DataManager.getStringPreference(mContext, DataManager.USER_EMAIL));

        DataManager.setSession(mContext, null);
        restart();
        // A null session comes back as an empty string, not null.
        assertEquals("", DataManager.getSession(mContext));
    }

    @Test
    public void contentListsAndDownloadStateSurviveRestart() throws Exception {
        // Stores the session and the email; the cache is tied to that email, as the end of this
        // test shows.
        NetworkRulesTest.signIn(mContext);
        DataManager.cacheCollectionList(mContext, content());
        // A finished download marks the item through its manifest, as the download service does.
        ProductTrack manifest = new ProductTrack();
        // updateProductState finds the item by this URL, so the manifest is attached to item 101
        // first and state 2 lands on it.
        manifest.mMovieUrl = AppHarness.server().getBaseUrl() + "media/101.mpd";
        find(DataManager.sCollectionList, 101).setDashManifest(manifest);
        DataManager.updateProductState(manifest.mMovieUrl, 2, mContext);

        restart();
        // restart empties sCollectionList, so the state read next can only come from the cache
        // file.
        assertTrue(DataManager.sCollectionList.isEmpty());
        BaseItem cached = find(DataManager.getCachedContentLists(mContext), 101);
        assertEquals(2, cached.getDownloadState());
        assertEquals(manifest.mMovieUrl, cached.getDashManifest().mMovieUrl);

        // A fresh list from the backend keeps the download of the cached one.
        DataManager.mergeWithCollectionFromCache(mContext, content());
        // The merge must carry the cached state 2 onto item 101 of the freshly fetched list.
        assertEquals(2, find(DataManager.sCollectionList, 101).getDownloadState());

        // The cache belongs to the signed-in user.
        DataManager.setPreference(mContext, DataManager.USER_EMAIL, "other@example.com");
        restart();
        // With a different stored email, the cached lists come back empty.
        assertTrue(DataManager.getCachedContentLists(mContext).isEmpty());
    }

    @Test
    public void logOutClearsTheSessionAndLevel() throws Exception {
        // A real activity is needed here because clearLoginInfo and isLoggedIn belong to it.
        PMMainActivity activity = started();
        NetworkRulesTest.signIn(mContext);
        DataManager.cacheCollectionList(mContext, content());
        ContentLevelManager.setAccessLevel(2, activity);
        assertTrue(activity.isLoggedIn());

        activity.clearLoginInfo();
        assertFalse(activity.isLoggedIn());
        assertTrue(DataManager.sCollectionList.isEmpty());
        assertEquals(0, ContentLevelManager.getUserLevel());
        // After restart the cleared session and level are read from the files, so they were
        // cleared on disk as well as in memory.
        restart();
        assertEquals("", DataManager.getSession(activity));
        assertEquals(0, DataManager.getIntegerPreference(activity, DataManager.USER_LEVEL));
    }

    @Test
    public void startUpLocationAndLanguage() throws Exception {
        PMMainActivity activity = started();
        // No SIM country, so the splash saved the IP lookup's; a saved one wins over the SIM's
        // network, an empty one does not count.
        assertEquals("GB", LocationHelper.getISOLocation(activity));
        // Robolectric's TelephonyManager shadow lets the test set a network country without a
        // device.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ie");
        assertEquals("GB", LocationHelper.getSimLocation(activity));
        LocationHelper.saveISOLocation(activity, "");
        assertEquals("ie", LocationHelper.getSimLocation(activity));

        // Each row is language, country, expected code; the map is not a plain upper-casing: zh-TW
        // expects CN, es-ES expects CA, pt-BR expects PP, ko-KR falls to EN.
        String[][] cases = {{"zh", "CN", "ZH"}, {"zh", "TW", "CN"}, {"es", "ES", "CA"}, {"es", "MX", "ES"},
                {"pt", "BR", "PP"}, {"pt", "PT", "PT"}, {"nb", "NO", "NO"}, {"in", "ID", "ID"}, {"ko", "KR", "EN"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            // The message names the locale, so a failing row can be told from the others.
            assertEquals(c[0] + "-" + c[1], c[2], LocationHelper.getLanguageForLocale(activity));
        }
    }

    @Test
    public void homeOrderFollowsTheUserLevel() throws Exception {
        PMMainActivity activity = started();
        // The splash stored each level's order from the registration options.
        String[][] orders = {{"Selection", "Content", "Bonus", "Bricks"}, {"Selection", "Content", "Bonus", "Bricks"},
                {"Content", "Selection", "Bricks", "Bonus"}, {"Content", "Bricks", "Selection", "Bonus"}};
        // Levels 0 to 3, where levels 0 and 1 share the same order.
        for (int level = 0; level < orders.length; level++) {
            ContentLevelManager.setAccessLevel(level, activity);
            assertArrayEquals("level " + level, orders[level], ContentLevelManager.getHomeContentOrder(activity));
        }

        // No stored order means the layout stays as inflated.
        DataManager.setPreference(activity, DataManager.SILVER_ORDER, "");
        // Blanking SILVER_ORDER and choosing level 1 gives null, so level 1 reads that key.
        ContentLevelManager.setAccessLevel(1, activity);
        assertNull(ContentLevelManager.getHomeContentOrder(activity));
    }

    /** Launches the app and waits for the splash chain to finish. */
    private static PMMainActivity started() throws Exception {
        PMMainActivity activity = AppHarness.launch().get();
        // Polls for up to 30000 ms until a screen other than SplashFragment shows, so the splash's
        // network steps have all run.
        assertTrue(AppHarness.waitFor(() -> AppHarness.screen(activity) != null
                && !(AppHarness.screen(activity) instanceof SplashFragment), 30000));
        return activity;
    }

    /** What a new process sees: DataManager's in-memory copies are gone, its files stay. */
    private static void restart() throws Exception {
        AppHarness.clearAppStatics();
    }

    /** A language pack as the app caches it: cacheDir/CODE in UTF-16BE. */
    private void pack(String code, String json) throws Exception {
        // UTF_16BE encoding writes two bytes per char and no byte-order mark.
        Files.write(new File(mContext.getCacheDir(), code).toPath(), json.getBytes(StandardCharsets.UTF_16BE));
    }

    private List<BaseItem> content() {
        // Sends a real content-list request and blocks until its listener answers; the cast fails
        // if the listener got an exception instead.
        return ((GetContentRequest.Response) NetworkRulesTest.send(
                new GetContentRequest(mContext, "EN", GetContentRequest.USER_CONTENT_LIST, null, ""))).mContentList;
    }

    private static BaseItem find(List<BaseItem> items, int id) {
        // get throws NoSuchElementException when the id is absent, which fails the test at that
        // call.
        return items.stream().filter(item -> item.mMovieId == id).findFirst().get();
    }
}
