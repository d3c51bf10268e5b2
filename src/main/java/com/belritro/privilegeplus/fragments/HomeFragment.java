/*
 * Builds the home screen: a featured carousel plus horizontal rows for the user's collection,
 * redeemable selection, extras and bricks, all drawn from static lists held in DataManager.
 * Creating the fragment starts a chain of network requests, each queued from receivedResponse when
 * the previous one succeeds: theatre skins, then user content (type 1), redeemable content (type
 * 0), bonus content (type 2), then features and/or bricks only when needed. The chain ends in
 * completedContentLoad, which hides the loading overlay. While resumed, a receiver for
 * "DOWNLOAD_UPDATE" broadcasts updates download progress on visible items. An UnknownHostException
 * on the skins or content requests with a stored session switches to offline mode, using cached
 * lists instead.
 */
package com.belritro.privilegeplus.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritro.privilegeplus.Logger;
import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.BrickAdapter;
import com.belritro.privilegeplus.adapters.HorizontalExtraAdapter;
import com.belritro.privilegeplus.adapters.HorizontalMovieAdapter;
import com.belritro.privilegeplus.adapters.HorizontalSelectionAdapter;
import com.belritro.privilegeplus.fragments.listeners.OnDismissedListener;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.ContentLevelManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.ServiceConstants;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.BonusItem;
import com.belritro.privilegeplus.network.data.FeatureItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.FeaturedContentRequest;
import com.belritro.privilegeplus.network.requests.GetBrickContentRequest;
import com.belritro.privilegeplus.network.requests.GetContentRequest;
import com.belritro.privilegeplus.network.requests.GetNotificationsRequest;
import com.belritro.privilegeplus.network.requests.GetTheatreSkinsRequest;
import com.belritro.privilegeplus.network.requests.NotificationReceivedRequest;
import com.belritro.privilegeplus.retrieval.MovieDetailsRetrievalThread;
import com.belritro.privilegeplus.ui.AutoScrollingViewPager;
import com.belritro.privilegeplus.ui.HorizontalScrollView.HListView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own network listener, so every request it queues reports back to receivedResponse or
 * failedWithException, and as the click listener for the "All" links and carousel images.
 */
public class HomeFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener {
    /**
     * Assigned in onCreateView and used by refreshAdapter; onResume and onPause look the carousel
     * up again by id through local variables instead.
     */
    private AutoScrollingViewPager mCarousel;

    /**
     * The four adapters are created once and kept for the life of the fragment instance, so a
     * recreated view reuses them and only needs updateActivity to rebind them to the current
     * activity.
     */
    private HorizontalMovieAdapter mMovieAdapter = null;
    private HorizontalExtraAdapter mExtraAdapter = null;
    private HorizontalSelectionAdapter mSelectionAdapter = null;
    private BrickAdapter mBrickAdapter = null;
    /**
     * Set from the bonus content response and read again when the features response arrives, so
     * bricks can still be requested after features without being decided a second time.
     */
    private boolean mRetrieveBricks = true;

    /**
     * The loading overlay shown here is hidden either by completedContentLoad at the end of the
     * request chain or by the offline path in failedWithException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((PMMainActivity) getActivity()).showShadow();

        ((PMMainActivity) getActivity()).showLoadingOverlay();

        // Theatre skins are requested first; the content requests follow from its response
        GetTheatreSkinsRequest theatreSkins = new GetTheatreSkinsRequest(getActivity());
        // The listener must be set before queuing so the response reaches receivedResponse, which
        // then queues the user content request.
        theatreSkins.mResponseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(theatreSkins);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's own params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_home, null);
        // A user level of -1 makes the fragment ask ContentLevelManager to set the access level
        // from the activity before anything else is shown.
        if (ContentLevelManager.getUserLevel() == -1) {
            ContentLevelManager.setAccessLevel((PMMainActivity) getActivity());
        }
        AnalyticsManager.getInstance().navHome(getActivity());

        // The header belongs to the activity's layout, not to this fragment's view, so it is
        // looked up through getActivity.
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

        mCarousel = (AutoScrollingViewPager) view.findViewById(R.id.featured_flipper);
        mCarousel.setupAdapter(this, getActivity());

        // Null checks keep adapters from an earlier view alive, so content already loaded stays in
        // them when the view is rebuilt.
        if (mMovieAdapter == null) {
            mMovieAdapter = new HorizontalMovieAdapter();
        }

        if (mExtraAdapter == null) {
            mExtraAdapter = new HorizontalExtraAdapter();
        }

        if (mSelectionAdapter == null) {
            mSelectionAdapter = new HorizontalSelectionAdapter();
        }

        if (mBrickAdapter == null) {
            mBrickAdapter = new BrickAdapter();
        }

        // Each adapter gets the current activity on every view creation, because the activity may
        // differ from the one it was built with.
        mMovieAdapter.updateActivity(getActivity());
        mExtraAdapter.updateActivity(getActivity());
        mSelectionAdapter.updateActivity(getActivity());
        mBrickAdapter.updateActivity(getActivity());

        final HListView contentHListView = (HListView) view.findViewById(R.id.content_hsv);
        contentHListView.setAdapter(mMovieAdapter);
        // Content, selection and extras rows use a divider of 10 while the brick row below uses
        // 20.
        contentHListView.setDividerWidth(10);

        final HListView selectionHListView = (HListView) view.findViewById(R.id.selection_hsv);
        selectionHListView.setAdapter(mSelectionAdapter);
        selectionHListView.setDividerWidth(10);

        final HListView extraHListView = (HListView) view.findViewById(R.id.extras_hsv);
        extraHListView.setAdapter(mExtraAdapter);
        extraHListView.setDividerWidth(10);

        final HListView brickHsv = (HListView) view.findViewById(R.id.brick_hsv);
        brickHsv.setAdapter(mBrickAdapter);
        brickHsv.setDividerWidth(20);

        // Clicks on the three "All" links are routed to onClick, which opens the full list for
        // that section.
        view.findViewById(R.id.my_content_clickable).setOnClickListener(this);
        view.findViewById(R.id.extras_clickable).setOnClickListener(this);
        view.findViewById(R.id.selection_clickable).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.my_content_header)).setText(
                StringManager.getString(StringManager.ID.my_collection));
        ((TextView) view.findViewById(R.id.extras_header)).setText(
                StringManager.getString(StringManager.ID.discover_more));
        ((TextView) view.findViewById(R.id.selection_header)).setText(
                StringManager.getString(StringManager.ID.selection));

        ((TextView) view.findViewById(R.id.selection_clickable)).setText(
                StringManager.getString(StringManager.ID.all));
        ((TextView) view.findViewById(R.id.my_content_clickable)).setText(
                StringManager.getString(StringManager.ID.all));
        ((TextView) view.findViewById(R.id.extras_clickable)).setText(
                StringManager.getString(StringManager.ID.all));

        return view;
    }

    /**
     * refreshAdapter is posted to the UI thread, so it runs after this method returns and checks
     * for a view on its own.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
        if (getView() == null) {
            return;
        }

        // Looks the carousel up again from the current view rather than relying on the field.
        AutoScrollingViewPager mCarousel =
                (AutoScrollingViewPager) getView().findViewById(R.id.featured_flipper);
        mCarousel.startAutoFlip();

        // Sections are placed in the configured order first, then uiUpdate sets which of them are
        // visible.
        reorderElements();
        uiUpdate();

        // Registered here and unregistered in onPause, so download updates are only handled while
        // the fragment is resumed.
        getActivity().registerReceiver(mDownloadUpdateReceiver, new IntentFilter("DOWNLOAD_UPDATE"));
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause keeps the receiver pairing with onResume balanced.
        getActivity().unregisterReceiver(mDownloadUpdateReceiver);

        if (getView() != null) {
            AutoScrollingViewPager mCarousel =
                    (AutoScrollingViewPager) getView().findViewById(R.id.featured_flipper);
            // Stops the carousel's automatic paging while the fragment is not in the foreground;
            // onResume starts it again.
            mCarousel.cancelAutoFlip();
        }

        super.onPause();
    }

    /**
     * A network failure takes one of two paths. Offline mode applies only to GetContentRequest or
     * GetTheatreSkinsRequest failing with UnknownHostException while a session string is stored;
     * for example, a failed content request with no network and a stored session loads cached
     * lists and still shows the home screen. Any other failure sends a user without a session to
     * the welcome screen, or refreshes the adapters for a user who has one, and then the activity
     * handles the exception.
     */
    @Override
    public void failedWithException(ApiRequest request, Exception e) {
        try {
            if (getActivity() != null) {
                //if this exception occurred while retrieving home screen content and a session is active, we can still proceed to the home screen
                if (((request instanceof GetContentRequest || request instanceof GetTheatreSkinsRequest) && e instanceof UnknownHostException && DataManager.getSession(getActivity()).length() > 0)) {
                    // Offline mode makes uiUpdate hide the selection, featured and brick sections,
                    // which depend on live data.
                    DataManager.mOfflineMode = true;
                    // Lists are reset before the cached content and skins are loaded into them.
                    DataManager.resetLists(getActivity());
                    DataManager.getCachedContentLists(getActivity());
                    DataManager.getCachedTheaterSkins(getActivity());
                    refreshAdapter();
                    uiUpdate();
                    ((PMMainActivity) getActivity()).hideLoadingOverlay();
                } else {
                    if (DataManager.getSession(getActivity()).length() == 0) {
                        ((PMMainActivity) getActivity()).gotoWelcome();
                    } else {
                        refreshAdapter();
                    }

                    ((PMMainActivity) getActivity()).handleNetworkExceptionFailure(e);
                }

                // Runs on both paths, so the offline path calls uiUpdate twice.
                uiUpdate();
            }
        } catch (Exception e1) {
            //ignore
        }
    }

    /**
     * Each successful response queues the next request in the chain, so only one of these requests
     * is outstanding at a time.
     */
    @Override
    public void receivedResponse(ApiRequest request,
                                 ApiRequest.ApiResponse response) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Any response from the server clears offline mode, even one with an error code.
        DataManager.mOfflineMode = false;
        // Response codes from 10000 to 19999, and 40025, count as success; for example 10000
        // continues the chain while 20000 goes to handleNetworkApiResponse.
        if ((10000 <= response.mResponseCode && response.mResponseCode <= 19999) || (response.mResponseCode == 40025)) {
            if (response instanceof GetTheatreSkinsRequest.ApiDownloadResponse) {
                // Skins are cached first, and then the user content request (type 1) is queued.
                DataManager.cacheTheaterSkins(getActivity(), ((GetTheatreSkinsRequest.ApiDownloadResponse) response).mSkinList);
                String language = LocationHelper.getLanguageForLocale(getActivity());
                String hash = DataManager.getStringPreference(getActivity(), "pm.CONTENT_HASH");
                // An empty or missing collection sends an empty hash, so a full content list is
                // requested instead of a change check against the stored hash.
                if (DataManager.sCollectionList == null ||
                        DataManager.sCollectionList.size() == 0) {
                    hash = "";
                }
                GetContentRequest userContent =
                        new GetContentRequest(getActivity(), language,
                                1, null, hash);
                userContent.mResponseListener = this;
                NetworkManager.getInstance().queueNetworkRequest(userContent);
            } else if (response instanceof GetContentRequest.Response) {
                // Content responses share one response class, so the request type tells user,
                // redeemable and bonus content apart.
                if (request.getRequestType() == ServiceConstants.ApiRequestCode.GET_USER_CONTENT.ordinal()) {
                    GetContentRequest.Response contentResponse = (GetContentRequest.Response) response;
                    ArrayList<BaseItem> contentList =
                            (ArrayList<BaseItem>) contentResponse.mContentList;
                    // A null list leaves the stored hash and cached collection untouched.
                    if (contentList != null) {
                        // Got new content, sort it into the collection
                        DataManager.setPreference(getActivity(), "pm.CONTENT_HASH",
                                contentResponse.mHash);
                        // The new list is merged into DataManager.sCollectionList before bonus
                        // items are stripped from it.
                        DataManager.mergeWithCollectionFromCache(getActivity(), contentList);

                        // Remove extra content
                        for (int i = 0; i < DataManager.sCollectionList.size(); ++i) {
                            if (DataManager.sCollectionList.get(i) instanceof BonusItem) {
                                DataManager.sCollectionList.remove(i);
                                --i;
                            }
                        }

                        // The cached collection is the list from the response, not the merged and
                        // filtered sCollectionList.
                        DataManager.cacheCollectionList(getActivity(), contentList);
                    }

                    // Request redeemable content
                    String language = LocationHelper.getLanguageForLocale(getActivity());
                    String hash = DataManager.getStringPreference(getActivity(), "pm.SELECTION_HASH");
                    if (DataManager.sRedeemableList == null ||
                            DataManager.sRedeemableList.size() == 0) {
                        hash = "";
                    }

                    // Type 0 selects redeemable content; its response arrives as
                    // GET_REDEEMABLE_CONTENT.
                    GetContentRequest redeemableContent = new GetContentRequest(getActivity(),
                            language, 0, null, hash);
                    redeemableContent.mResponseListener = this;
                    NetworkManager.getInstance().queueNetworkRequest(redeemableContent);
                } else if (request.getRequestType() == ServiceConstants.ApiRequestCode.GET_REDEEMABLE_CONTENT.ordinal()) {
                    GetContentRequest.Response response2 = (GetContentRequest.Response) response;
                    List<BaseItem> contentList2 = response2.mContentList;
                    if (contentList2 != null) {
                        DataManager.setPreference(getActivity(), "pm.SELECTION_HASH",
                                response2.mHash);
                        // Redeemable content is only cached here; the adapters pick it up at the
                        // next refresh.
                        DataManager.cacheSelectionList(getActivity(), contentList2);
                    }

                    // Request bonus content
                    String language = LocationHelper.getLanguageForLocale(getActivity());
                    String hash = DataManager.getStringPreference(getActivity(), "pm.BONUS_HASH");
                    if (DataManager.sExtraList == null ||
                            DataManager.sExtraList.size() == 0) {
                        hash = "";
                    }

                    // Type 2 requests bonus content; its response is handled by the final else
                    // branch below.
                    GetContentRequest bonusContent = new GetContentRequest(getActivity(),
                            language, 2, null, hash);
                    bonusContent.mResponseListener = this;
                    NetworkManager.getInstance().queueNetworkRequest(bonusContent);
                } else {
                    GetContentRequest.Response bonusResponse = (GetContentRequest.Response) response;
                    ArrayList<BaseItem> contentList3 = (ArrayList<BaseItem>) bonusResponse.mContentList;
                    // Whether to fetch bricks and features is decided from the last-updated values
                    // the bonus response carries.
                    mRetrieveBricks = DataManager.shouldGetBrickContent(getActivity(), bonusResponse.mBrickLastUpdated);
                    boolean mRetrieveFeatures = DataManager.shouldGetFeatureContent(getActivity(), bonusResponse.mFeatureLastUpdated);
                    if (contentList3 != null) {
                        // Got new Content
                        DataManager.setPreference(getActivity(), "pm.BONUS_HASH", bonusResponse.mHash);
                        DataManager.mergeWithExtrasFromCache(getActivity(), contentList3);
                        DataManager.cacheExtrasList(getActivity(), contentList3);
                    } else {
                        // No content, retrieve details for the collection and redeemable items
                        ArrayList<BaseItem> allContent = new ArrayList<BaseItem>();
                        allContent.addAll(DataManager.sCollectionList);
                        allContent.addAll(DataManager.sRedeemableList);
                        new MovieDetailsRetrievalThread(allContent, getActivity()).start();
                    }
                    uiUpdate();
                    DataManager.sortMovieLanguages();

                    // Check features
                    if (DataManager.sFeatureList == null || DataManager.sFeatureList.size() == 0) {
                        mRetrieveFeatures = true;
                    }

                    // Check bricks
                    if (DataManager.sBrickList == null || DataManager.sBrickList.size() == 0) {
                        mRetrieveBricks = true;
                    }

                    // Request Features
                    if (mRetrieveFeatures) {
                        String lang = LocationHelper.getLanguageForLocale(getActivity());
                        FeaturedContentRequest fc = new FeaturedContentRequest(getActivity(), lang);
                        fc.mResponseListener = this;
                        NetworkManager.getInstance().queueNetworkRequest(fc);
                    } else if (mRetrieveBricks) {
                        GetBrickContentRequest gbc = new GetBrickContentRequest(getActivity());
                        gbc.mResponseListener = this;
                        NetworkManager.getInstance().queueNetworkRequest(gbc);
                    } else {
                        // With neither needed, the chain ends here.
                        completedContentLoad();
                    }
                }
            } else if (response instanceof FeaturedContentRequest.ApiDownloadResponse) {
                // Features are cached and shown before bricks are considered.
                DataManager.cacheFeatureList(getActivity(),
                        ((FeaturedContentRequest.ApiDownloadResponse) response).mFeatureList);
                uiUpdate();

                // Reads the flag stored when the bonus response was handled.
                if (mRetrieveBricks) {
                    GetBrickContentRequest gbc = new GetBrickContentRequest(getActivity());
                    gbc.mResponseListener = this;
                    NetworkManager.getInstance().queueNetworkRequest(gbc);
                } else {
                    completedContentLoad();
                }
            } else if (response instanceof GetBrickContentRequest.ApiDownloadResponse) {
                // The brick response is always the last step of the chain.
                DataManager.cacheBrickList(getActivity(),
                        ((GetBrickContentRequest.ApiDownloadResponse) response).mBrickList);
                uiUpdate();
                completedContentLoad();
            }
        } else {
            // Failure codes refresh the adapters with whatever lists exist and let the activity
            // handle the response.
            refreshAdapter();
            ((PMMainActivity) getActivity()).handleNetworkApiResponse(request, response);
        }
    }

    /**
     * Ends the content chain. It shows at most one popup, for the first unread notification of
     * type 1, then refreshes the adapters and hides the loading overlay.
     */
    private void completedContentLoad() {
        for (int i = 0; i < DataManager.sNotifications.size(); ++i) {
            GetNotificationsRequest.Response.Notification notification = DataManager.sNotifications.get(i);
            // Notifications of other types are skipped here.
            if (notification.mNotificationType == 1) {
                if (notification.mRead) {
                    continue;
                }

                // Marked read locally before the popup appears, so a later content load will not
                // show it again.
                notification.mRead = true;
                final long noteId = notification.mNotificationId;
                PopupInfo info = new PopupInfo();
                info.mHeaderId = StringManager.ID.alert;
                info.mPositiveId = StringManager.ID.ok;
                info.mBody = notification.mMessage;
                ((PMMainActivity) getActivity()).gotoPopup(info, false, new OnDismissedListener() {
                    @Override
                    public void onDismissed() {
                        NotificationReceivedRequest request =
                                new NotificationReceivedRequest(getActivity(), noteId);
                        NetworkManager.getInstance().queueNetworkRequest(request);
                        ((PMMainActivity) getActivity()).updateNotifications();
                    }
                }, null, null);
                // Stops after the first popup, so any further unread type-1 notifications wait for
                // a later content load.
                break;
            }
        }

        // Runs whether or not a popup was shown.
        refreshAdapter();
        ((PMMainActivity) getActivity()).hideLoadingOverlay();
        ((PMMainActivity) getActivity()).handleDelayedNotification();

        Logger.protectedError("PM+", "Finished Content Load");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selection_clickable:
                ((PMMainActivity) getActivity()).gotoSelection();
                break;
            case R.id.my_content_clickable:
                ((PMMainActivity) getActivity()).gotoMyContent();
                break;
            case R.id.extras_clickable:
                ((PMMainActivity) getActivity()).gotoExtras();
                break;
            // Carousel images carry their index in DataManager.sFeatureList as a tag; the carousel
            // gets this fragment as its click listener through setupAdapter.
            case R.id.movie_image:
                int index = (Integer) v.getTag();
                FeatureItem item = DataManager.sFeatureList.get(index);
                AnalyticsManager.getInstance().selectFeature(getActivity(), item.mFeatureId);
                ((PMMainActivity) getActivity()).gotoThemePage(item);
                break;
        }
    }

    /**
     * Updates the progress of the download matching manifestUri. Only items currently laid out in
     * the rows are searched: the content row first, then the extras row if nothing matched. Each
     * child's tag is a movie id, resolved through DataManager.getMovieItem and compared by
     * manifest.
     */
    private void refreshDownloadProgress(final String manifestUri, final int progress, final int mPackageState) {
        if (getActivity() == null || DataManager.sCollectionList == null) {
            return;
        }

        // Work is posted to the UI thread because views are touched; the view may be gone by the
        // time it runs, hence the second check.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    return;
                }

                boolean foundCurrent = false;
                HListView contentHListView = (HListView) getView().findViewById(R.id.content_hsv);
                if (contentHListView != null) {
                    int count = contentHListView.getChildCount();
                    for (int i = 0; i < count; ++i) {
                        View layout = contentHListView.getChildAt(i);
                        if (layout != null) {
                            int id = (Integer) layout.getTag();
                            BaseItem item = DataManager.getMovieItem(id);
                            if (item != null && item.compareManifest(manifestUri)) {
                                foundCurrent = true;

                                // A progress of 42 shows as "42%", because %% in the format prints
                                // a literal percent sign.
                                String downloadProgress = String.format("%d%%", progress);
                                TextView statusTextView = (TextView) layout.findViewById(R.id.status_text);
                                statusTextView.setText(downloadProgress);
                                ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progress_display);

                                // The bar is only set and redrawn when its value changes.
                                if (progressBar.getProgress() != progress) {
                                    progressBar.setProgress(progress);
                                    progressBar.invalidate();
                                }

                                // Package state 2 hides both the bar and the percentage text.
                                if (mPackageState == 2) {
                                    progressBar.setVisibility(View.GONE);
                                    statusTextView.setVisibility(View.GONE);
                                }

                                // Only the first matching item in the row is updated.
                                break;
                            }
                        }
                    }
                }

                // The extras row is only searched when the content row had no match.
                if (!foundCurrent) {
                    HListView extrasHListView = (HListView) getView().findViewById(R.id.extras_hsv);
                    if (extrasHListView != null) {
                        int count = extrasHListView.getChildCount();
                        for (int i = 0; i < count; ++i) {
                            View layout = extrasHListView.getChildAt(i);
                            if (layout != null) {
                                int id = (Integer) layout.getTag();
                                BaseItem item = DataManager.getMovieItem(id);
                                if (item != null && item.compareManifest(manifestUri)) {
                                    String downloadProgress = String.format("%d%%", progress);
                                    TextView statusTextView = (TextView) layout.findViewById(R.id.status_text);
                                    statusTextView.setText(downloadProgress);
                                    ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progress_display);

                                    if (progressBar.getProgress() != progress) {
                                        progressBar.setProgress(progress);
                                        progressBar.invalidate();
                                    }

                                    if (mPackageState == 2) {
                                        progressBar.setVisibility(View.GONE);
                                        statusTextView.setVisibility(View.GONE);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the update from broadcast extras: progress defaults to 0 and state to 1 when missing.
     */
    private BroadcastReceiver mDownloadUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                return;
            }

            float progress = intent.getFloatExtra("DOWNLOAD_PROGRESS", 0.0f);
            int state = intent.getIntExtra("DOWNLOAD_STATE", 1);
            String manifestUri = intent.getStringExtra("DOWNLOAD_URI");

            Logger.protectedLog("", "download update - " + progress);

            // Progress is cut to an int, not rounded; 42.9 becomes 42 and shows as "42%".
            refreshDownloadProgress(manifestUri, (int) progress, state);
        }
    };

    /**
     * Rebuilds all four rows and the carousel from the current DataManager lists, posted to the UI
     * thread so it can be called from network callbacks.
     */
    private void refreshAdapter() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    return;
                }

                mMovieAdapter.updateContent();
                mSelectionAdapter.updateContent();
                mExtraAdapter.updateContent();
                mBrickAdapter.updateContent();
                // Uses the field set in onCreateView, which the view check above keeps from
                // running before a view exists.
                mCarousel.updateContent();
            }
        });
    }

    /**
     * Rebuilds the scroll container in the order from ContentLevelManager: the featured section
     * always first, then sections named "Bricks", "Bonus", "Selection" and "Content" as listed,
     * then the bottom spacer. Sections not named are removed from the container and so not shown;
     * unknown names are skipped. A null or empty order keeps the layout as inflated.
     */
    private void reorderElements() {
        String[] contentOrder = ContentLevelManager.getHomeContentOrder(getActivity());
        if (contentOrder == null || contentOrder.length == 0) {
            return;
        }

        View featuredHolder = getView().findViewById(R.id.featured_holder);
        View blockHolder = getView().findViewById(R.id.block_holder);
        View myContentHolder = getView().findViewById(R.id.my_content_holder);
        View extrasHolder = getView().findViewById(R.id.extras_holder);
        View selectionHolder = getView().findViewById(R.id.selection_holder);
        View bottomSpacer = getView().findViewById(R.id.bottom_spacer);
        LinearLayout scrollContainer = (LinearLayout) getView().findViewById(R.id.scroll_container);

        // All children are removed first, so each section can be added again at its new position.
        scrollContainer.removeAllViews();

        scrollContainer.addView(featuredHolder);

        for (String item : contentOrder) {
            switch (item) {
                case "Bricks":
                    scrollContainer.addView(blockHolder);
                    break;
                case "Bonus":
                    scrollContainer.addView(extrasHolder);
                    break;
                case "Selection":
                    scrollContainer.addView(selectionHolder);
                    break;
                case "Content":
                    scrollContainer.addView(myContentHolder);
                    break;
            }
        }

        scrollContainer.addView(bottomSpacer);
    }

    /**
     * Sets which sections are visible from the current lists and offline mode, posted to the UI
     * thread. The selection section needs available downloads above zero, a non-empty redeemable
     * list and online mode; with 3 downloads left, it shows the credit text formatted with "3".
     * Collection and extras depend only on their lists being non-empty, while featured and bricks
     * are also hidden offline.
     */
    private void uiUpdate() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing selection holder is taken to mean the layout is not ready, and nothing
                // is changed.
                if (getView() == null || getView().findViewById(R.id.selection_holder) == null) {
                    return;
                }

                boolean isFree = (((PMMainActivity) getActivity()).getAvailableDownloads() <= 0);
                if (isFree || DataManager.sRedeemableList.size() == 0 || DataManager.mOfflineMode) {
                    getView().findViewById(R.id.selection_holder).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.selection_holder).setVisibility(View.VISIBLE);
                    ((TextView) getView().findViewById(R.id.credit_text)).setText(StringManager.formatString(StringManager.ID.credit_remaining, "" + ((PMMainActivity) getActivity()).getAvailableDownloads()));
                }

                if (DataManager.sCollectionList.size() == 0) {
                    getView().findViewById(R.id.my_content_holder).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.my_content_holder).setVisibility(View.VISIBLE);
                }

                if (DataManager.sExtraList.size() == 0) {
                    getView().findViewById(R.id.extras_holder).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.extras_holder).setVisibility(View.VISIBLE);
                }

                if (DataManager.sFeatureList.size() == 0 || DataManager.mOfflineMode) {
                    getView().findViewById(R.id.featured_holder).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.featured_holder).setVisibility(View.VISIBLE);
                }

                if (DataManager.sBrickList.size() == 0 || DataManager.mOfflineMode) {
                    getView().findViewById(R.id.block_holder).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.block_holder).setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
