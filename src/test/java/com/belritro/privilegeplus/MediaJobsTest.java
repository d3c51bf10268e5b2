package com.belritro.privilegeplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritro.privilegeplus.download.ContentManager;
import com.belritro.privilegeplus.download.DownloadInitiater;
import com.belritro.privilegeplus.download.ExoDownloadService;
import com.belritro.privilegeplus.fragments.ContentManagerFragment;
import com.belritro.privilegeplus.fragments.DetailsFragment;
import com.belritro.privilegeplus.fragments.EpisodicDetailsFragment;
import com.belritro.privilegeplus.fragments.HomeFragment;
import com.belritro.privilegeplus.fragments.LoginFragment;
import com.belritro.privilegeplus.fragments.SettingsFragment;
import com.belritro.privilegeplus.fragments.SubtitleOptionsFragment;
import com.belritro.privilegeplus.fragments.UserLevelFragment;
import com.belritro.privilegeplus.fragments.WelcomeFragment;
import com.belritro.privilegeplus.managers.ChromeCastManager;
import com.belritro.privilegeplus.managers.ClosedCaptionManager;
import com.belritro.privilegeplus.managers.ContentPositionTracker;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.SeriesItem;
import com.belritro.privilegeplus.ui.UiUtils;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.dash.manifest.RepresentationKey;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;

/**
 * The media jobs (play, audio/subtitle/quality, download, manage downloads, cast) run from
 * PMMainActivity against the stand-in backend, as the seeded user who owns title 101 and redeems
 * series 201 for its episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    private static final int OWNED = 101;
    private static final int SERIES = 201;

    @Before
    public void setUp() throws Exception {
        AppHarness.startServer();
        // ContentManager keeps the first test's download folder for the process: empty it.
        for (File group : downloadedGroups(RuntimeEnvironment.getApplication())) {
            for (File file : group.listFiles()) {
                file.delete();
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.closeApp();
    }

    @Test
    public void playStreamsOwnedTitleKeepsPositionAndReturnsToMain() throws Exception {
        PMMainActivity main = signIn().get();
        mobileDataOff(main);
        DetailsFragment details = openOwnedTitle(main);

        // Mistake: streaming away from Wi-Fi with mobile data turned off gives the Wi-Fi popup.
        stream(main, details.getView());
        assertTrue(popup(main).mBodyIds.contains(StringManager.ID.connect_to_wifi));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        answerPopup(main, R.id.popup_positive_text);

        network(main, true);
        stream(main, details.getView());
        ShadowActivity.IntentForResult started = waitForPlayer(main);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup();
        SimpleExoPlayer exo = waitForPlaying(controller.get());
        assertEquals(90000, exo.getDuration());
        assertTrue(item().getDrmUrl().startsWith(AppHarness.server().getBaseUrl() + "license?cd="));
        advance(20000);
        AppHarness.click(controller.get().getWindow().getDecorView(), R.id.exo_pause);
        assertFalse(exo.getPlayWhenReady());
        long paused = exo.getCurrentPosition();
        assertEquals(20000, paused, 1000);

        // Back leaves the player; the position is kept and the next play resumes there.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(main).receiveResult(started.intent, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        assertEquals(paused, ContentPositionTracker.getPosition(OWNED, -1, main));
        stream(main, details.getView());
        started = waitForPlayer(main);
        controller = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup();
        exo = waitForPlaying(controller.get());
        assertEquals(paused, exo.getCurrentPosition(), 1000);

        // Played to the end, the player closes and the main screen asks for a rating (which the
        // backend's registration options turn off; turned on here).
        DataManager.setPreference(main, "pm.DISPLAY_RATE_APP", true);
        advance(90000);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        shadowOf(main).receiveResult(started.intent, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        assertEquals(StringManager.ID.rate_header, popup(main).mHeaderId);
        assertEquals(0, ContentPositionTracker.getPosition(OWNED, -1, main));
    }

    @Test
    public void trackChoicesAreStoredAndUsedAndCaptionStyleIsPreviewed() throws Exception {
        ActivityController<PMMainActivity> controller = signIn();
        PMMainActivity main = controller.get();
        View v = openOwnedTitle(main).getView();
        AppHarness.click(v, R.id.options_button);

        // Mistake: an audio language not yet downloaded asks to download it; cancel keeps English.
        AppHarness.click(v, R.id.audio_selector);
        pick(1);
        assertTrue(popup(main).mBodyIds.contains(StringManager.ID.language_setting_change));
        answerPopup(main, R.id.popup_negative_text);
        assertEquals("EN", item().mCurrentAudioLanguage);

        // French subtitles (after "off" and English) and 240p.
        AppHarness.click(v, R.id.sub_selector);
        pick(2);
        AppHarness.click(v, R.id.quality_selector);
        pick(0);
        assertEquals(StringManager.getTranslationForLanguage("FR", main), text(v, R.id.sub_selector));
        assertEquals(UiUtils.getQualityString(1), text(v, R.id.quality_selector));

        // Leaving the app and coming back reads the lists from storage: the choices were stored.
        controller.pause().stop().restart().start().resume();
        v = AppHarness.waitForScreen(main, DetailsFragment.class, 5000).getView();
        assertEquals("FR", item().mCurrentSubLanguage);
        assertEquals(1, item().mCurrentQuality);

        // The player starts with the French subtitles on; its captions button turns them off.
        stream(main, v);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, waitForPlayer(main).intent).setup().get();
        SimpleExoPlayer exo = waitForPlaying(player);
        View captions = player.findViewById(R.id.panel_closedCaptions);
        assertEquals(View.VISIBLE, captions.getVisibility());
        assertFalse(captions.isSelected());
        advance(5000);
        AppHarness.click(player.getWindow().getDecorView(), R.id.panel_closedCaptions);
        assertTrue(captions.isSelected());
        assertEquals(5000, exo.getCurrentPosition(), 1000);
        player.finish();

        // Caption style (its settings entry shows only in the US): red text in the preview.
        main.gotoSubtitleOptions();
        View options = AppHarness.waitForScreen(main, SubtitleOptionsFragment.class, 5000).getView();
        Spinner color = options.findViewById(R.id.font_color_selector);
        layout();
        color.setSelection(ClosedCaptionManager.CC_RED);
        layout();
        AppHarness.click(options, R.id.preview_button);
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(SubtitlePreviewActivity.class.getName(), preview.getComponent().getClassName());
        SubtitlePreviewActivity shown = Robolectric.buildActivity(SubtitlePreviewActivity.class, preview).setup().get();
        assertEquals(Color.RED, ((TextView) shown.findViewById(R.id.subs_test)).getCurrentTextColor());
    }

    @Test
    public void downloadForOfflineThenPlayTheDownloadedCopy() throws Exception {
        PMMainActivity main = signIn().get();
        mobileDataOff(main);
        View v = openOwnedTitle(main).getView();

        // Mistake: off Wi-Fi with mobile data not allowed, the download stops at the Wi-Fi popup.
        AppHarness.click(v, R.id.download_movie_clickable);
        AppHarness.click(v, R.id.download_continue_clickable);
        assertTrue(popup(main).mBodyIds.contains(StringManager.ID.connect_to_wifi));
        answerPopup(main, R.id.popup_positive_text);
        assertNull(downloadService(main));

        download(main, v);
        assertEquals(View.VISIBLE, v.findViewById(R.id.play_clickable).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.download_movie_clickable).getVisibility());
        assertEquals(3, downloadedFiles(main));

        // Offline, Play opens the player on the downloaded copy and its stored licence.
        assertTrue(AppHarness.waitFor(() -> item().getLicenseData() != null, 15000));
        network(main, false);
        AppHarness.click(v, R.id.play_clickable);
        ShadowActivity.IntentForResult started = waitForPlayer(main);
        assertNull(started.intent.getStringExtra(PlayerActivity.STREAMING_URL));
        SimpleExoPlayer exo = waitForPlaying(Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get());
        assertEquals(90000, exo.getDuration());
    }

    @Test
    public void manageDownloadsShowsMemoryAndDeletesTheTitle() throws Exception {
        PMMainActivity main = signIn().get();
        download(main, openOwnedTitle(main).getView());
        // The device has 1000 blocks, 250 of them free.
        ShadowStatFs.registerStats(ContentManager.getInstance().getDownloadDirectory(main), 1000, 250, 250);

        View root = main.getWindow().getDecorView();
        AppHarness.click(root, R.id.menu_button);
        AppHarness.click(root, R.id.download_nav_text);
        View manager = AppHarness.waitForScreen(main, ContentManagerFragment.class, 5000).getView();
        ProgressBar memory = manager.findViewById(R.id.device_memory_display).findViewById(R.id.memory_progress);
        assertEquals(75, memory.getProgress());
        ListView list = manager.findViewById(R.id.list_view);
        assertTrue(AppHarness.waitFor(() -> layout() && list.getChildCount() == 2, 5000));
        assertEquals("The Long Harbour", text(list.getChildAt(1), R.id.movie_title));

        // Mistake: Cancel on the delete question keeps the download.
        AppHarness.click(list.getChildAt(1), R.id.delete_button);
        assertTrue(popup(main).mBodyIds.contains(StringManager.ID.delete_confirm));
        answerPopup(main, R.id.popup_negative_text);
        assertNull(downloadService(main));
        assertEquals(2, item().getDownloadState());

        AppHarness.click(list.getChildAt(1), R.id.delete_button);
        answerPopup(main, R.id.popup_positive_text);
        runDownloadService(main);
        assertTrue(AppHarness.waitFor(() -> layout() && list.getChildCount() == 1, 15000));
        assertEquals(0, item().getDownloadState());
        assertEquals(0, downloadedFiles(main));
    }

    @Test
    public void castToTvSendsLicenceLoadsAndControlsTheReceiver() throws Exception {
        PMMainActivity main = signIn().get();
        stream(main, openOwnedTitle(main).getView());
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, waitForPlayer(main).intent).setup();
        PlayerActivity player = controller.get();
        waitForPlaying(player);
        int sent = Cast.CastApi.getSentMessages().size();

        AppHarness.click(player.getWindow().getDecorView(), R.id.media_route_button);
        assertTrue(AppHarness.waitFor(() -> castState() == MediaStatus.PLAYER_STATE_PLAYING
                && player.findViewById(R.id.loading_spinner).getVisibility() == View.GONE, 10000));
        assertTrue(ChromeCastManager.getInstance().isChromeCasting());
        assertEquals(View.VISIBLE, player.findViewById(R.id.chromecast_panel).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.exo_panel).getVisibility());
        assertNull(exo(player));
        // The licence URL, then the custom data that the local licence URL also carries.
        List<String> messages = Cast.CastApi.getSentMessages().subList(sent, sent + 2);
        JSONObject licence = new JSONObject(messages.get(0));
        JSONObject custom = new JSONObject(messages.get(1));
        assertEquals("license", licence.getString("type"));
        assertEquals(AppHarness.server().getBaseUrl() + "license/cast", licence.getString("value"));
        assertEquals("customData", custom.getString("type"));
        assertTrue(item().getDrmUrl().contains("?cd=" + custom.getString("value") + "&"));

        // Pause, seek to the middle on the cast time bar, play.
        AppHarness.click(player.getWindow().getDecorView(), R.id.chromecast_pause);
        assertTrue(AppHarness.waitFor(() -> castState() == MediaStatus.PLAYER_STATE_PAUSED, 5000));
        View bar = player.findViewById(R.id.chromecast_progress);
        assertTrue(AppHarness.waitFor(() -> layout() && bar.getWidth() > 0, 5000));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, 1, 0));
        }
        String middle = Util.getStringForTime(new StringBuilder(), new Formatter(), 45000);
        assertTrue(AppHarness.waitFor(() -> text(player.getWindow().getDecorView(), R.id.chromecast_position).equals(middle), 5000));
        AppHarness.click(player.getWindow().getDecorView(), R.id.chromecast_play);
        assertTrue(AppHarness.waitFor(() -> castState() == MediaStatus.PLAYER_STATE_PLAYING, 5000));
        assertEquals(View.VISIBLE, player.findViewById(R.id.chromecast_pause).getVisibility());

        // Leaving the player ends the cast session.
        player.onBackPressed();
        controller.pause().stop().destroy();
        assertFalse(ChromeCastManager.getInstance().isChromeCasting());
        assertEquals("", Cast.CastApi.getApplicationStatus(null));
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp") // tall enough for the episode rows
    public void anEpisodeStreamsAndCastsItsOwnStreamAndLicence() throws Exception {
        PMMainActivity main = signIn().get();
        network(main, true);
        ListView episodes = openOwnedSeries(main);
        DataManager.getItem(SERIES).mCurrentSubLanguage = "EN";
        AppHarness.click(episodes.getChildAt(2), R.id.stream_clickable);
        assertTrue(popup(main).mBodyIds.contains(StringManager.ID.stream_warning));
        answerPopup(main, R.id.popup_positive_text);
        ShadowActivity.IntentForResult started = waitForPlayer(main);
        assertEquals(AppHarness.server().getBaseUrl() + "media/201e2.mpd", episode(1).mStreamingUrl);
        assertEquals(episode(1).mStreamingUrl, started.intent.getStringExtra(PlayerActivity.STREAMING_URL));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get();
        assertEquals(90000, waitForPlaying(player).getDuration());
        assertTrue(episode(1).getDrmUrl().endsWith("&movieId=" + SERIES));

        // The TV loads the episode's stream with the licence kept on the episode and the
        // episode's subtitles, also when captions are turned off and on again.
        int sent = Cast.CastApi.getSentMessages().size();
        View decor = player.getWindow().getDecorView();
        AppHarness.click(decor, R.id.media_route_button);
        assertTrue(AppHarness.waitFor(() -> castState() == MediaStatus.PLAYER_STATE_PLAYING, 10000));
        assertEquals(episode(1).mStreamingUrl, castInfo("mContentId"));
        String custom = new JSONObject(Cast.CastApi.getSentMessages().get(sent + 1)).getString("value");
        assertTrue(episode(1).getDrmUrl().contains("?cd=" + custom + "&"));
        String subtitles = AppHarness.server().getBaseUrl() + "subs/201e2-en.srt";
        assertEquals(subtitles, ((JSONObject) castInfo("mCustomData")).getJSONObject("payload").getJSONObject("initialSubtitle").getString("url"));
        AppHarness.click(decor, R.id.panel_closedCaptions);
        AppHarness.click(decor, R.id.panel_closedCaptions);
        List<String> messages = Cast.CastApi.getSentMessages();
        assertEquals(subtitles, new JSONObject(messages.get(messages.size() - 1)).getJSONObject("value").getString("url"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp") // tall enough for the episode rows
    public void episodesDownloadCastAreDeletedOneByOneAndPlayOffline() throws Exception {
        PMMainActivity main = signIn().get();
        network(main, true);
        ListView episodes = openOwnedSeries(main);
        // Rows follow the list header: row 1 is the first episode. From the download's first
        // update (the list laid out then) its row shows the download in place of Download; it
        // ends downloaded, with its licence URL, and offers Play.
        AppHarness.click(episodes.getChildAt(1), R.id.download_clickable);
        assertTrue(popup(main).mBodyIds.contains(StringManager.ID.download_season_episode));
        answerPopup(main, R.id.popup_positive_text);
        List<Integer> drawn = new ArrayList<>();
        BroadcastReceiver firstUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                episodes.measure(View.MeasureSpec.makeMeasureSpec(episodes.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(episodes.getHeight(), View.MeasureSpec.EXACTLY));
                episodes.layout(episodes.getLeft(), episodes.getTop(), episodes.getRight(), episodes.getBottom());
                drawn.add(episodes.getChildAt(1).findViewById(R.id.download_clickable).getVisibility());
            }
        };
        main.registerReceiver(firstUpdate, new IntentFilter(ExoDownloadService.ACTION_DOWNLOAD_UPDATE));
        runDownloadService(main);
        assertTrue(AppHarness.waitFor(() -> layout() && episode(0).getDownloadState() == 2 && episode(0).getDrmUrl() != null
                && episodes.getChildAt(1).findViewById(R.id.play_clickable).getVisibility() == View.VISIBLE, 15000));
        main.unregisterReceiver(firstUpdate);
        assertEquals(View.GONE, (int) drawn.get(0));
        assertEquals(3, downloadedFiles(main));

        // Cast from the downloaded first episode: the TV is given the episode's own stream.
        AppHarness.click(episodes.getChildAt(1), R.id.play_clickable);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, waitForPlayer(main).intent).setup();
        waitForPlaying(controller.get());
        AppHarness.click(controller.get().getWindow().getDecorView(), R.id.media_route_button);
        assertTrue(AppHarness.waitFor(() -> castState() == MediaStatus.PLAYER_STATE_PLAYING, 10000));
        assertEquals(AppHarness.server().getBaseUrl() + "media/201e1.ism", castInfo("mContentId"));
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        // The second downloads with Downloads open, which lists each episode: its row's progress
        // clears when it ends.
        AppHarness.click(episodes.getChildAt(2), R.id.download_clickable);
        assertTrue(popup(main).mBodyIds.contains(StringManager.ID.download_season_episode));
        answerPopup(main, R.id.popup_positive_text);
        assertTrue(AppHarness.waitFor(() -> episode(1).getDownloadState() == 1, 15000));
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, R.id.menu_button);
        AppHarness.click(root, R.id.download_nav_text);
        ListView list = AppHarness.waitForScreen(main, ContentManagerFragment.class, 5000).getView().findViewById(R.id.list_view);
        assertTrue(AppHarness.waitFor(() -> layout() && list.getChildCount() == 3, 5000));
        assertEquals("Northern Lights Station E1", text(list.getChildAt(1), R.id.movie_title));
        assertEquals("Northern Lights Station E2", text(list.getChildAt(2), R.id.movie_title));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.downloading_bar).getVisibility());
        runDownloadService(main);
        assertTrue(AppHarness.waitFor(() -> layout() && episode(1).getDownloadState() == 2 && episode(1).getDrmUrl() != null
                && list.getChildAt(2).findViewById(R.id.downloading_bar).getVisibility() == View.GONE, 15000));
        assertEquals("", text(list.getChildAt(2), R.id.downloading_text));
        assertEquals(6, downloadedFiles(main));
        AppHarness.click(list.getChildAt(1), R.id.delete_button);
        answerPopup(main, R.id.popup_positive_text);
        runDownloadService(main);
        assertTrue(AppHarness.waitFor(() -> layout() && list.getChildCount() == 2, 15000));
        assertEquals("Northern Lights Station E2", text(list.getChildAt(1), R.id.movie_title));
        assertEquals(0, episode(0).getDownloadState());
        assertEquals(2, episode(1).getDownloadState());
        assertEquals(3, downloadedFiles(main));

        // With no network at all (the backend stopped), the second plays from its downloaded copy
        // and the stored offline licence: a manifest that cannot be read would give ten minutes,
        // a licence asked for online an error.
        ListView again = openOwnedSeries(main);
        network(main, false);
        AppHarness.server().stop();
        AppHarness.click(again.getChildAt(2), R.id.play_clickable);
        ShadowActivity.IntentForResult started = waitForPlayer(main);
        assertEquals(90000, waitForPlaying(Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get()).getDuration());
    }

    @Test
    public void positionsAreKeptPerTitleAndEpisode() {
        Context context = RuntimeEnvironment.getApplication();
        // A film: position, time left and share watched.
        ContentPositionTracker.updateTrackerItem(9001, -1, 30000, 90000, false, context);
        assertEquals(30000, ContentPositionTracker.getPosition(9001, -1, context));
        assertEquals("01:00", ContentPositionTracker.getItemTime(9001, -1, context));
        assertEquals(33, ContentPositionTracker.percentageComplete(9001, -1, context));
        assertEquals(0, ContentPositionTracker.getPosition(9009, -1, context));

        // Two episodes of one series keep their own positions; the series resumes at the last.
        ContentPositionTracker.updateTrackerItem(9002, 0, 1000, 60000, true, context);
        ContentPositionTracker.updateTrackerItem(9002, 1, 2000, 60000, true, context);
        assertEquals(1000, ContentPositionTracker.getPosition(9002, 0, context));
        assertEquals(2000, ContentPositionTracker.getPosition(9002, 1, context));
        assertEquals(1, ContentPositionTracker.getCurrentSeriesEpisodeIndex(9002, context));

        // A finished episode starts over and moves the series on to the next one.
        ContentPositionTracker.updateTrackerItem(9002, 1, -1, 60000, true, context);
        assertEquals(0, ContentPositionTracker.getPosition(9002, 1, context));
        assertEquals("", ContentPositionTracker.getItemTime(9002, 1, context));
        assertEquals(2, ContentPositionTracker.getCurrentSeriesEpisodeIndex(9002, context));
    }

    @Test
    public void downloadKeepsChosenTracksAndSurvivesARestart() throws Exception {
        PMMainActivity main = signIn().get();
        DetailsFragment details = openOwnedTitle(main);
        BaseItem film = item();

        // The chosen quality picks the video; 240p is not in the manifest, so none is taken.
        film.mCurrentQuality = 1;
        assertEquals(Collections.singletonList("0/1/0"), choose(details, film));
        // Audio in a language the manifest lacks is not taken; a downloaded language stays.
        film.mCurrentQuality = 2;
        film.mCurrentAudioLanguage = "FR";
        assertEquals(Collections.singletonList("0/0/0"), choose(details, film));
        assertEquals(0, film.getDownloadedAudioTracks().length);
        film.mAudioDownloadState.set(film.mAudioLanguages.indexOf("EN"), 2);
        assertEquals(Arrays.asList("0/0/0", "0/1/0"), choose(details, film));
        assertArrayEquals(new String[] {"en"}, film.getDownloadedAudioTracks());
        film.mCurrentAudioLanguage = "EN";
        film.mAudioDownloadState.set(film.mAudioLanguages.indexOf("EN"), 0);
        film.setDownloadState(0);
        film.setLicenseData(null);
        while (downloadService(main) != null) {
            // The downloads these choices started are dropped.
        }

        download(main, details.getView());
        // The title is stored with its licence; a new process reads it back and offers to play it.
        assertTrue(AppHarness.waitFor(() -> {
            BaseItem stored = stored(main);
            return stored != null && stored.getLicenseData() != null && stored.getDownloadState() == 2;
        }, 15000));
        main.finish();
        AppHarness.clearAppStatics();
        PMMainActivity again = AppHarness.launch().get();
        AppHarness.waitForScreen(again, HomeFragment.class, 30000);
        assertEquals(2, item().getDownloadState());
        assertNotNull(item().getLicenseData());
        assertEquals(2, item().getDownloadedRepresentationKeys().size());
        assertEquals(View.VISIBLE, openOwnedTitle(again).getView().findViewById(R.id.play_clickable).getVisibility());
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Signs the seeded user in from Welcome, as a user does, and closes the welcome notice. */
    private ActivityController<PMMainActivity> signIn() throws Exception {
        ActivityController<PMMainActivity> controller = AppHarness.launch();
        PMMainActivity main = controller.get();
        View welcome = AppHarness.waitForScreen(main, WelcomeFragment.class, 30000).getView();
        AppHarness.click(welcome, R.id.log_in_button);
        View login = AppHarness.waitForScreen(main, LoginFragment.class, 5000).getView();
        AppHarness.type(login, R.id.email_edit_text, "user@example.com");
        AppHarness.type(login, R.id.pass_edit_text, "password1");
        AppHarness.click(login, R.id.log_in_button);
        // The level screen shows when the user's level differs from the one the process knows.
        AppHarness.waitFor(() -> AppHarness.screen(main) instanceof UserLevelFragment || AppHarness.screen(main) instanceof HomeFragment, 20000);
        if (AppHarness.screen(main) instanceof UserLevelFragment) {
            AppHarness.click(AppHarness.screen(main).getView(), R.id.accept_button);
        }
        AppHarness.waitForScreen(main, HomeFragment.class, 20000);
        // Home's content load ends with the seeded user's unread welcome notice.
        assertEquals(StringManager.ID.alert, popup(main).mHeaderId);
        answerPopup(main, R.id.popup_positive_text);
        return controller;
    }

    /** Turns "allow mobile data" off in Settings, from Home, and goes Home. */
    private void mobileDataOff(PMMainActivity main) {
        View root = main.getWindow().getDecorView();
        AppHarness.click(root, R.id.menu_button);
        AppHarness.click(root, R.id.settings_nav_text);
        Spinner network = AppHarness.waitForScreen(main, SettingsFragment.class, 5000).getView().findViewById(R.id.network_selector);
        layout();
        network.setSelection(0);
        layout();
        assertFalse(DataManager.getMobilePref(main));
        AppHarness.click(root, R.id.home_button);
        AppHarness.waitForScreen(main, HomeFragment.class, 5000);
    }

    /** Taps the owned title in Home's collection row and waits for its details and download data. */
    private DetailsFragment openOwnedTitle(PMMainActivity main) {
        ViewGroup row = AppHarness.screen(main).getView().findViewById(R.id.content_hsv);
        assertTrue(AppHarness.waitFor(() -> layout() && row.getChildCount() > 0, 20000));
        AppHarness.click(row.getChildAt(0), R.id.movie_poster_image);
        DetailsFragment details = AppHarness.waitForScreen(main, DetailsFragment.class, 5000);
        assertTrue(AppHarness.waitFor(() -> item().getDownloadDetails() != null
                && main.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE, 20000));
        return details;
    }

    /**
     * Redeems series 201 the first time, from its page as Home's selection row opens it (state 3),
     * then opens it as owned and returns its list once its metadata (the title) and the 3 episode
     * rows show.
     */
    private ListView openOwnedSeries(PMMainActivity main) {
        if (!DataManager.sCollectionList.contains(DataManager.getItem(SERIES))) {
            main.gotoDetails(DataManager.getItem(SERIES), 3);
            View v = AppHarness.waitForScreen(main, EpisodicDetailsFragment.class, 5000).getView();
            assertTrue(AppHarness.waitFor(() -> v.findViewById(R.id.redeem_clickable).getVisibility() == View.VISIBLE, 10000));
            AppHarness.click(v, R.id.redeem_clickable);
            answerPopup(main, R.id.popup_positive_text);
            assertTrue(AppHarness.waitFor(() -> DataManager.sCollectionList.contains(DataManager.getItem(SERIES)), 10000));
        }
        Fragment before = AppHarness.screen(main);
        main.gotoDetails(DataManager.getItem(SERIES), 0);
        assertTrue(AppHarness.waitFor(() -> AppHarness.screen(main) != before && AppHarness.screen(main).getView() != null
                && "Northern Lights Station".equals(text(AppHarness.screen(main).getView(), R.id.title_text)), 20000));
        ListView episodes = AppHarness.screen(main).getView().findViewById(R.id.episode_list);
        assertTrue(AppHarness.waitFor(() -> layout() && episodes.getChildCount() == 4, 5000));
        return episodes;
    }

    /** Lets a layout pass run: frames are drawn on the looper's clock. */
    private static boolean layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    /** Moves the looper's clock, which the player stand-in plays by. */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * On Wi-Fi, Download and its confirmation start the download service, which the host then
     * runs; returns when the title is downloaded.
     */
    private void download(PMMainActivity main, View details) {
        network(main, true);
        AppHarness.click(details, R.id.download_movie_clickable);
        AppHarness.click(details, R.id.download_continue_clickable);
        assertTrue(popup(main).mBodyIds.contains(StringManager.ID.download_movie_just_audio));
        answerPopup(main, R.id.popup_positive_text);
        runDownloadService(main);
        assertTrue(AppHarness.waitFor(() -> item().getDownloadState() == 2
                && details.findViewById(R.id.play_clickable).getVisibility() == View.VISIBLE, 15000));
    }

    /** Runs DownloadInitiater's track choice for the item; the chosen keys as period/set/index. */
    private static List<String> choose(DetailsFragment details, BaseItem film) {
        film.setDownloadState(0);
        film.setLicenseData(null);
        new DownloadInitiater(film, details.getActivity(), details);
        // The download it starts is not run; its licence is fetched before the next step.
        assertTrue(AppHarness.waitFor(() -> film.getDownloadState() == 1 && film.getLicenseData() != null, 15000));
        List<String> keys = new ArrayList<>();
        for (RepresentationKey key : film.getDownloadedRepresentationKeys()) {
            keys.add(key.periodIndex + "/" + key.adaptationSetIndex + "/" + key.representationIndex);
        }
        return keys;
    }

    /** The next start of the download service the app asked for, or null. */
    private static Intent downloadService(PMMainActivity main) {
        Intent intent;
        do {
            intent = shadowOf(main.getApplication()).getNextStartedService();
        } while (intent != null && !ExoDownloadService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Runs the download service with the action the app started it with, as the host does. */
    private static void runDownloadService(PMMainActivity main) {
        Intent[] service = new Intent[1];
        assertTrue(AppHarness.waitFor(() -> (service[0] = downloadService(main)) != null, 15000));
        Robolectric.buildService(ExoDownloadService.class, service[0]).create().startCommand(0, 1);
    }

    /** Wi-Fi connected (and the device online) or the device offline. */
    private static void network(PMMainActivity main, boolean wifi) {
        ShadowConnectivityManager cm = shadowOf(main.getSystemService(ConnectivityManager.class));
        NetworkInfo info = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        cm.setActiveNetworkInfo(wifi ? info : null);
    }

    /** Files in the app's download cache. */
    private static int downloadedFiles(Context context) {
        int count = 0;
        for (File group : downloadedGroups(context)) {
            count += group.listFiles().length;
        }
        return count;
    }

    private static File[] downloadedGroups(Context context) {
        File[] groups = new File(ContentManager.getInstance().getDownloadDirectory(context), ContentManager.DOWNLOAD_CONTENT_DIRECTORY).listFiles();
        return groups == null ? new File[0] : groups;
    }

    /** Taps an entry of the shown language or quality list. */
    private static void pick(int position) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = window.getContentView().findViewById(R.id.language_grid);
        assertTrue(AppHarness.waitFor(() -> layout() && grid.getChildCount() > position, 5000));
        AppHarness.click(grid.getChildAt(position), R.id.language);
    }

    /** The owned title as the app stored it for the signed-in user, or null. */
    private static BaseItem stored(Context context) {
        File file = new File(context.getCacheDir(), "MovieList" + DataManager.getStringPreference(context, DataManager.USER_EMAIL));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            for (Object item : (List<?>) in.readObject()) {
                if (((BaseItem) item).mMovieId == OWNED) {
                    return (BaseItem) item;
                }
            }
        } catch (Exception e) {
            // Not written yet, or being written.
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static BaseItem item() {
        return DataManager.getItem(OWNED);
    }

    private static SeriesItem.EpisodeItem episode(int index) {
        return ((SeriesItem) DataManager.getItem(SERIES)).mEpisodes.get(index);
    }

    /** A field (stream, custom data) of the media the cast receiver stand-in was given to load. */
    private static Object castInfo(String field) throws Exception {
        Field player = ChromeCastManager.class.getDeclaredField("mRemoteMediaPlayer");
        Field value = MediaInfo.class.getDeclaredField(field);
        player.setAccessible(true);
        value.setAccessible(true);
        return value.get(((RemoteMediaPlayer) player.get(ChromeCastManager.getInstance())).getMediaInfo());
    }

    /** Stream, then continue in the options menu, then continue on the warning. */
    private void stream(PMMainActivity main, View details) {
        AppHarness.click(details, R.id.stream_clickable);
        AppHarness.click(details, R.id.stream_continue_clickable);
        assertTrue(popup(main).mBodyIds.contains(StringManager.ID.stream_warning));
        answerPopup(main, R.id.popup_positive_text);
    }

    private PopupInfo popup(PMMainActivity main) {
        assertTrue("no popup", AppHarness.waitFor(() -> popupFragment(main) != null, 15000));
        return (PopupInfo) popupFragment(main).getArguments().getSerializable("PM.serializable_extra_info");
    }

    private static Fragment popupFragment(PMMainActivity main) {
        Fragment f = main.getFragmentManager().findFragmentByTag("POPUP");
        return f != null && f.isAdded() && f.getView() != null ? f : null;
    }

    private void answerPopup(PMMainActivity main, int button) {
        Fragment f = popupFragment(main);
        AppHarness.click(f.getView(), button);
        AppHarness.waitFor(() -> popupFragment(main) != f, 5000);
    }

    private ShadowActivity.IntentForResult waitForPlayer(PMMainActivity main) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(AppHarness.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null, 15000));
        assertEquals(PlayerActivity.class.getName(), started[0].intent.getComponent().getClassName());
        return started[0];
    }

    /** The player stand-in once it is ready and playing. */
    private SimpleExoPlayer waitForPlaying(PlayerActivity player) throws Exception {
        assertTrue(AppHarness.waitFor(() -> player.findViewById(R.id.loading_spinner).getVisibility() == View.GONE, 15000));
        SimpleExoPlayer exo = exo(player);
        assertTrue(exo.getPlayWhenReady());
        return exo;
    }

    /** The cast receiver stand-in's player state, or 0 before it exists. */
    private static int castState() {
        try {
            Field f = ChromeCastManager.class.getDeclaredField("mRemoteMediaPlayer");
            f.setAccessible(true);
            RemoteMediaPlayer remote = (RemoteMediaPlayer) f.get(ChromeCastManager.getInstance());
            return remote == null ? 0 : remote.getMediaStatus().getPlayerState();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static SimpleExoPlayer exo(PlayerActivity player) throws Exception {
        Field f = PlayerActivity.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return (SimpleExoPlayer) f.get(player);
    }
}
