/*
 * Hosts the app's screens in one drawer layout whose fragment container is switched between login,
 * catalog, detail, account and popup fragments by the goto methods, most of which post their
 * fragment transaction to the UI thread so network callbacks can call them from any thread. Popups
 * from gotoPopup and gotoLegalPopup are tracked through mPopupId, their back-stack id, and a
 * gotoPopup request arriving while one shows is parked in the saved popup fields until
 * onBackPressed pops the popup and resetPopup replays it. Server responses arrive in
 * receivedResponse, which resends a parked request after a re-login or legal acceptance succeeds
 * and otherwise hands the code to handleNetworkApiResponse, which maps it to a popup or a recovery
 * flow. Credits and the session are kept in preferences through DataManager. Push-notification
 * targets that arrive before login or during the splash screen are stored and later opened by
 * handleDelayedNotification.
 */
package com.belritro.privilegeplus;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.privilegeplus.download.ContentManager;
import com.belritro.privilegeplus.fragments.AccountFragment;
import com.belritro.privilegeplus.fragments.ChangePasswordFragment;
import com.belritro.privilegeplus.fragments.CodeEntryFragment;
import com.belritro.privilegeplus.fragments.ContentManagerFragment;
import com.belritro.privilegeplus.fragments.CreditExpirationFragment;
import com.belritro.privilegeplus.fragments.DetailsFragment;
import com.belritro.privilegeplus.fragments.DisplayPopupFragment;
import com.belritro.privilegeplus.fragments.ECopyFragment;
import com.belritro.privilegeplus.fragments.EnterCodeFragment;
import com.belritro.privilegeplus.fragments.EpisodicDetailsFragment;
import com.belritro.privilegeplus.fragments.ExtraDetailsFragment;
import com.belritro.privilegeplus.fragments.ExtrasFragment;
import com.belritro.privilegeplus.fragments.FacebookLoginFragment;
import com.belritro.privilegeplus.fragments.FacebookRegisterFragment;
import com.belritro.privilegeplus.fragments.ForgotPasswordFragment;
import com.belritro.privilegeplus.fragments.GenreFragment;
import com.belritro.privilegeplus.fragments.HelpFragment;
import com.belritro.privilegeplus.fragments.HomeFragment;
import com.belritro.privilegeplus.fragments.LegalPopupFragment;
import com.belritro.privilegeplus.fragments.LocationFragment;
import com.belritro.privilegeplus.fragments.LoginFragment;
import com.belritro.privilegeplus.fragments.MarketingOptInFragment;
import com.belritro.privilegeplus.fragments.MyContentFragment;
import com.belritro.privilegeplus.fragments.NotificationFragment;
import com.belritro.privilegeplus.fragments.PMFragment;
import com.belritro.privilegeplus.fragments.PopupFragment;
import com.belritro.privilegeplus.fragments.PromoPopupFragment;
import com.belritro.privilegeplus.fragments.RedeemMoviesFragment;
import com.belritro.privilegeplus.fragments.RegionContentFragment;
import com.belritro.privilegeplus.fragments.RegisterFragment;
import com.belritro.privilegeplus.fragments.SearchFragment;
import com.belritro.privilegeplus.fragments.SelectionFragment;
import com.belritro.privilegeplus.fragments.SettingsFragment;
import com.belritro.privilegeplus.fragments.SpecialPromoFragment;
import com.belritro.privilegeplus.fragments.SplashFragment;
import com.belritro.privilegeplus.fragments.SubtitleOptionsFragment;
import com.belritro.privilegeplus.fragments.TemporaryPasswordFragment;
import com.belritro.privilegeplus.fragments.TheaterPopup;
import com.belritro.privilegeplus.fragments.ThemeFragment;
import com.belritro.privilegeplus.fragments.ThemeGridFragment;
import com.belritro.privilegeplus.fragments.UserLevelFragment;
import com.belritro.privilegeplus.fragments.WelcomeFragment;
import com.belritro.privilegeplus.fragments.listeners.OnDismissedListener;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.gcm.GcmManager;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.ContentLevelManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.FacebookManager;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.managers.OptionalDialogDisplayManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.managers.StringManager.ID;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.BonusItem;
import com.belritro.privilegeplus.network.data.FeatureItem;
import com.belritro.privilegeplus.network.data.ForcedItem;
import com.belritro.privilegeplus.network.data.MovieItem;
import com.belritro.privilegeplus.network.data.SeriesItem;
import com.belritro.privilegeplus.network.requests.AcceptLegalsRequest;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.FacebookRegisterRequest;
import com.belritro.privilegeplus.network.requests.GetGenresRequest;
import com.belritro.privilegeplus.network.requests.LoginRequest;
import com.belritro.privilegeplus.network.requests.NotificationOpenedRequest;
import com.belritro.privilegeplus.network.requests.PushNotificationsRequest;
import com.belritro.privilegeplus.network.requests.RegisterRequest;
import com.belritro.privilegeplus.retrieval.RetrieveAllDownloadInfo;
import com.belritro.privilegeplus.ui.UiUtils;
import com.facebook.Session;

import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Main activity: hosts the navigation drawer and switches between the app's fragments.
 */
public class PMMainActivity extends Activity implements View.OnClickListener, NetworkResponseListener {
  /**
   * Bundle key under which onSaveInstanceState stores the credit count; onCreate reads it back
   * instead of the preference when the activity is recreated.
   */
  private static final String DOWNLOAD_BUNDLE_EXTRA   = "pm.DOWNLOAD_BUNDLE_EXTRA";

  /**
   * Tags for fragments placed in fragment_container; the same strings name their back-stack
   * entries and are what isOnFragment and fragmentBackPress look up, so changing one changes which
   * screen those checks recognize.
   */
  private static final String FRAGMENT_SPLASH         = "SPLASH";
  private static final String FRAGMENT_REGION         = "REGION_TEST";
  private static final String FRAGMENT_REGISTER       = "REGISTER";
  private static final String FRAGMENT_FACEBOOK_REGISTER = "FACEBOOK_REGISTER";
  private static final String FRAGMENT_LOGIN          = "LOGIN";
  private static final String FRAGMENT_FACEBOOK_LOGIN = "FACEBOOK_LOGIN";
  private static final String FRAGMENT_CODE_ENTRY     = "CODE_ENTRY";
  /**
   * Shared by all the dialog-style fragments here (popup, display, legal, promo and theater
   * popups), so the findFragmentByTag guards in gotoDisplayPopup and gotoPromoPopup see any of
   * them.
   */
  private static final String FRAGMENT_POPUP          = "POPUP";
  private static final String FRAGMENT_PROMO          = "PROMO";
  private static final String FRAGMENT_WELCOME        = "WELCOME";
  private static final String FRAGMENT_HOME           = "HOME";
  private static final String FRAGMENT_SEARCH         = "SEARCH";
  private static final String FRAGMENT_MY_CONTENT     = "MY_CONTENT";
  private static final String FRAGMENT_EXTRAS         = "EXTRAS";
  private static final String FRAGMENT_SELECTION      = "SELECTION";
  private static final String FRAGMENT_THEME          = "THEME";
  private static final String FRAGMENT_REDEEM         = "REDEEM";
  private static final String FRAGMENT_DETAILS        = "DETAILS";
  private static final String FRAGMENT_CONTENT_MANAGER= "DOWNLOADMANAGER";
  private static final String FRAGMENT_HELP           = "HELP";
  private static final String FRAGMENT_SETTINGS       = "SETTINGS";
  private static final String FRAGMENT_CHANGE_PASSWORD= "CHANGE_PASSWORD";
  private static final String FRAGMENT_ECOPY          = "ECOPY";
  private static final String FRAGMENT_ENTER_CODE     = "ENTER_CODE";
  private static final String FRAGMENT_USER_LEVEL     = "USER_LEVEL";
  private static final String FRAGMENT_GENRE          = "GENRE";
  private static final String FRAGMENT_ACCOUNT        = "ACCOUNT";
  private static final String FRAGMENT_CREDIT_EXPIRATION = "CREDIT_EXPIRATION";
  private static final String FRAGMENT_NOTIFICATIONS  = "NOTIFICATIONS";
  private static final String FRAGMENT_EPISODIC_DETAILS = "EPISODIC_DETAILS";
  private static final String FRAGMENT_EXTRA_VR_DETAILS = "EXTRA_DETAILS_VR";
  private static final String FRAGMENT_EXTRA_DETAILS  = "EXTRA_DETAILS";
  private static final String FRAGMENT_TEMPORARY_PASSWORD  = "TEMPORARYPASSWORDFRAGMENT";
  private static final String FRAGMENT_FORGOT_PASSWORD     = "FORGOTPASSWORDFRAGMENT";
  private static final String FRAGMENT_SUBTITLE_OPTIONS    = "SUBTITLE_OPTIONS";

  /**
   * Request code for PlayerActivity; onActivityResult only reacts to results carrying this code.
   */
  private static final int REQUEST_RADIUS_PLAYER = 1;
  public static final int REQUEST_VR_PLAYER      = 2;

  /**
   * Download credits; they pick the details state for unredeemed items and are written to the
   * pm.AVAILABLE_DOWNLOADS preference by saveUserData on each change.
   */
  private int mAvailableCredits = 0;
  private String mTemporaryPasswordCode = "";
  /**
   * Request that failed with a session or legal-terms code; receivedResponse queues it again once
   * the LoginRequest or AcceptLegalsRequest sent in its place succeeds.
   */
  private ApiRequest mRetryRequest = null;
  /**
   * Item last handed to gotoPlayer, read in onActivityResult to choose between the bonus promo
   * popup and the rate-app popup.
   */
  private BaseItem mPlaybackItem   = null;
  /**
   * Back-stack id returned by show() for the popup from gotoPopup or gotoLegalPopup, or -1 when
   * none is tracked; while it is not -1, new gotoPopup calls are parked instead of shown.
   */
  private int mPopupId             = -1;
  /**
   * Passed as pm.OPTIONS to the help and settings fragments; being static, its value is shared by
   * every instance of this activity.
   */
  private static boolean sOptionsEnabled = true;
  
  /**
   * Whether the loading overlay should be visible; being static it outlives activity recreation,
   * so onCreate can show the overlay again, and handlePushNotification reads it to decide whether
   * to delay a notification.
   */
  private static boolean sLoaderDisplay = false;
  
  /**
   * The fields from here through mDismissable hold one parked popup request written by
   * setupPopupInfo; a second parked request overwrites the first, and resetPopup replays whatever
   * is stored.
   */
  private PopupInfo mInfo;
  private boolean   mCheckBox;
  private OnDismissedListener     mDismissListener;
  private OnPopupClickListener    mNegativeListener;
  private OnPopupClickListener    mPositiveListener;
  private int                     mMovieId, mEpisodeNum, mId;
  private boolean                 mDismissable;
  
  /**
   * Pending notification targets, -1 when none; handlePushNotification fills them and
   * handleDelayedNotification opens the target and resets both.
   */
  private int                     mNotificationThemeId  = -1;
  private int                     mNotificationMovieId  = -1;
  private boolean                 mIsVr;
  private boolean                 mRelaunch             = false;
  
  /**
   * Static reference to the last redeem list fragment created by gotoRedeemList, so
   * updateRedeemList can push items to it.
   */
  private static RedeemMoviesFragment mRedeemFrag = null;
  
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_root_layout);
    
    // Init local manager
    StringManager.initManager(this);
    // StringManager must be ready before updateLocalization below reads drawer labels from it.
    OptionalDialogDisplayManager.getInstance().initManager(this);
    
    // A recreated activity takes the credit count from the saved bundle, keeping the current field
    // value if the key is absent; a fresh start loads it from preferences instead.
    if (savedInstanceState != null) {
      mAvailableCredits = savedInstanceState.getInt(DOWNLOAD_BUNDLE_EXTRA, mAvailableCredits);
    } else
      loadUserData();
    
    // Every view here routes to onClick, which switches on the view id; left_drawer and
    // header_logo have no case there, so taps on them are consumed without effect.
    findViewById(R.id.menu_button).setOnClickListener(this);
    findViewById(R.id.menu_count).setOnClickListener(this);
    findViewById(R.id.home_button).setOnClickListener(this);
    findViewById(R.id.left_drawer).setOnClickListener(this);
    findViewById(R.id.header_logo).setOnClickListener(this);
    findViewById(R.id.account_nav_clickable).setOnClickListener(this);
    findViewById(R.id.my_content_nav_text).setOnClickListener(this);
    findViewById(R.id.download_nav_text).setOnClickListener(this);
    findViewById(R.id.notification_nav_clickable).setOnClickListener(this);
    findViewById(R.id.notification_count).setOnClickListener(this);
    findViewById(R.id.settings_nav_text).setOnClickListener(this);
    findViewById(R.id.help_nav_text).setOnClickListener(this);
    findViewById(R.id.redeem_text).setOnClickListener(this);
    findViewById(R.id.vr_text).setOnClickListener(this);
    findViewById(R.id.panorama_text).setOnClickListener(this);
    findViewById(R.id.search_text).setOnClickListener(this);
    findViewById(R.id.retrieve_download_info_text).setOnClickListener(this);
      
    updateLocalization();

    // Init UI Helper class
    UiUtils.setupUtils(this);
    
    // Init GCM Manager ASAP
    GcmManager.getInstance().initialize(PMMainActivity.this);
      
    // Only a fresh start shows the splash; on recreation the fragment manager restores the
    // previous fragments itself.
    if (savedInstanceState == null) {
      DataManager.getApiKey(this).length();
      gotoSplash();
    }
    
    // Restores the overlay when a load was in progress as the previous instance was destroyed; its
    // click listener makes it absorb taps, and onClick has no case for its id.
    if (sLoaderDisplay) {
      View loader = findViewById(R.id.loading_overlay);
      if (loader != null) {
        loader.setVisibility(View.VISIBLE);
        loader.setOnClickListener(this);
      }
    }

    // With fromCreate true a notification that launched the activity is stored for later, except
    // that it is dropped when the user-level or redeem screen is already visible.
    handlePushNotification(getIntent(), true);
    
    ImageLoader.copyTexturesToCache(this);
    
    DataManager.initUserAgent(this);
    
    ContentManager.getInstance().init(this);
  }
  
  @Override
  protected void onNewIntent(final Intent intent) {
    // fromCreate is false, so a notification tapped while the activity already exists can open its
    // target right away.
    handlePushNotification(intent, false);
    
    super.onNewIntent(intent);
  }

  /**
   * Reads the NotificationId, ThemeId and ParentProductId extras, reports the opening to the
   * server and then either opens the target or stores it in the pending notification fields. A
   * missing NotificationId reads as -1 and ends handling. A parent product above 0 wins over a
   * theme, e.g. ParentProductId 12 with ThemeId 5 opens details for item 12 and ignores the theme.
   */
  private void handlePushNotification(final Intent intent, boolean fromCreate) {
    if (intent == null || intent.getExtras() == null)
      return;
    
    Bundle extras = intent.getExtras();
    
    int notification = extras.getInt("NotificationId", -1);
    if (notification == -1) {
      return;
    }
    
    NotificationOpenedRequest request = new NotificationOpenedRequest(this, notification);
    // Send notification, doesn't matter on response
    NetworkManager.getInstance().queueNetworkRequest(request);
    
    // Missing extras read as -1; only values above 0 are acted on.
    int theme   = extras.getInt("ThemeId", -1);
    int parent  = extras.getInt("ParentProductId", -1);
    
    // Without a session the target is only stored, for handleDelayedNotification to open.
    if (!isLoggedIn()) {
      mNotificationThemeId = theme;
      mNotificationMovieId = parent;
      return;
    }
    
    // On these two screens the notification is neither opened nor stored.
    if (isOnFragment(FRAGMENT_USER_LEVEL) || isOnFragment(FRAGMENT_REDEEM)) {
      // Don't do currently
      return;
    }
    
    // Not ready to handle the notification yet, keep it for later
    if (isOnFragment(FRAGMENT_SPLASH) || fromCreate) {
      mNotificationThemeId = theme;
      mNotificationMovieId = parent;
      return;
    }
    
    // Opens the target now unless the screen is home or enter-code while the loading overlay is
    // up; e.g. on home with sLoaderDisplay false the condition is true and the target opens, while
    // on home with the overlay showing it is stored.
    if (!(isOnFragment(FRAGMENT_HOME) || isOnFragment(FRAGMENT_ENTER_CODE)) || !sLoaderDisplay) {
      // Reasonably safe to handle this push
      if (parent > 0) {
        BaseItem product = DataManager.getItem(parent);
        if (product == null) {
          Log.e("Notifications", "Movie doesn't exist, ID - " + parent);
          return;
        }
        if (product.mRedeemed)
          gotoDetails(product, 0);
        else {
          // Details state is 0 for a redeemed item, 3 when unredeemed with credits left and 4 when
          // unredeemed with zero credits; gotoThemePage and handleDelayedNotification choose the
          // same values.
          if (getAvailableDownloads() == 0)
            gotoDetails(product, 4);
          else
            gotoDetails(product, 3);        
        }
      
      } else if (theme > 0) {
        // Linear search for the first feature whose theme id matches; the loop breaks at the first
        // hit.
        FeatureItem item = null;
        for (int i = 0; i < DataManager.sFeatureList.size(); i++) {
          if (DataManager.sFeatureList.get(i).mThemeId == theme) {
            item = DataManager.sFeatureList.get(i);
            break;
          }
        }
        
        if (item == null) {
          Log.e("Notitications", "Theme doesn't exist, ID - " + theme);
          return;
        }
        
        gotoThemePage(item);
      }
      
    } else {
      // Delay notification action
      mNotificationThemeId = theme;
      mNotificationMovieId = parent;
    }
  }
  
  /**
   * Opens the target stored by handlePushNotification using the same details-state and theme
   * rules, then resets both ids to -1. When the item or theme is not found it returns before the
   * reset, so the stored ids stay set; with both ids at -1 it only resets them.
   */
  public void handleDelayedNotification() {
    Log.e("Notifications", "handleDelayedNotification");
    if (mNotificationMovieId > 0) {
      BaseItem product = DataManager.getItem(mNotificationMovieId);
      if (product == null) {
        Log.e("Notifications", "Movie doesn't exist, ID - " + mNotificationMovieId);
        return;
      }
      if (product.mRedeemed)
        gotoDetails(product, 0);
      else {
        if (getAvailableDownloads() == 0)
          gotoDetails(product, 4);
        else
          gotoDetails(product, 3);        
      }
    
    } else if (mNotificationThemeId > 0) {
      FeatureItem item = null;
      for (int i = 0; i < DataManager.sFeatureList.size(); i++) {
        if (DataManager.sFeatureList.get(i).mThemeId == mNotificationThemeId) {
          item = DataManager.sFeatureList.get(i);
          break;
        }
      }
      
      if (item == null) {
        Log.e("Notitications", "Theme doesn't exist, ID - " + mNotificationThemeId);
        return;
      }
      
      gotoThemePage(item);
    }
    
    mNotificationMovieId = -1;
    mNotificationThemeId = -1;
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Pairs with the bundle read in onCreate so credits survive recreation without a preference
    // read.
    outState.putInt(DOWNLOAD_BUNDLE_EXTRA, mAvailableCredits);
  }

  @Override
  protected void onResume() {
    super.onResume();

    GcmManager.getInstance().onResume(this);
    // Rewrites the credit preference and reloads cached content lists, movie language order and
    // the user-level header images each time the activity comes to the foreground.
    setCreditCount(mAvailableCredits);
    DataManager.getCachedContentLists(this);
    DataManager.sortMovieLanguages();
    
    updateWithUserLevel();
   
    if (mRelaunch) {
      mRelaunch = false;
    }
  }

  @Override
  protected void onPause() {
    // Only a popup whose arguments carry popup id 1 is removed on pause; other popups stay on the
    // back stack.
    dismissPopupFragment();
    
    GcmManager.getInstance().onPause(this);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (NetworkManager.getInstance() != null)
      NetworkManager.getInstance().closeNetworkManager();
    
    AnalyticsManager.getInstance().appClosed(this);
    super.onDestroy();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 0, the READ_PHONE_STATE request made for re-login, is handled here. An
    // empty grantResults array, as delivered when the request is interrupted, is ignored.
    if (requestCode != 0 || grantResults.length == 0) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // One denied entry counts as refusal, and the activity then finishes, as the exit button of
    // the permission popup does.
    boolean grantedAll = true;
    for(int i = 0; i < grantResults.length; i++) {
      if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
        grantedAll = false;
    }

    if (!grantedAll) {
      finish();
    } else {
        // With the permission granted, the device id is refreshed and the stored email and
        // password are sent in a LoginRequest; its success reaches receivedResponse, which resends
        // mRetryRequest.
        DataManager.updateUniqueId(this);
        String email = DataManager.getStringPreference(this, "pm.USER_EMAIL");
        String password = DataManager.getStringPreference(this, "pm.USER_PASSWORD");
        String code  = LocationHelper.getLanguageForLocale(this);

        // The email is URL-encoded as in the session-error path of handleNetworkApiResponse, but
        // the fourth argument here is null where that path passes an empty string.
        LoginRequest request = new LoginRequest(this, URLEncoder.encode(email), password, null, code);
        request.mResponseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.menu_button:
    case R.id.menu_count:
      // Before opening, a visible details, promo or enter-code fragment gets its back handling and
      // the drawer labels are refreshed; the back result is ignored, and if the user-level screen
      // is visible fragmentBackPress finishes the activity.
      if (isDrawerOpen())
        closeDrawer();
      else {
        fragmentBackPress();
        updateLocalization();
        openDrawer();
      }
      break;
    case R.id.home_button:
      // The visible fragment gets its back handling first, then gotoHome clears the back stack and
      // shows HomeFragment as root.
      fragmentBackPress();
      gotoHome();
     break;
   
     case R.id.account_nav_clickable:
        gotoAccount();
        break;
     case R.id.my_content_nav_text:
        gotoMyContent();
        break;
     case R.id.download_nav_text:
        // false and zeros mean no popup and no preselected movie or episode in the content
        // manager.
        gotoContentManager(false, 0, 0);
        break;
     case R.id.notification_nav_clickable:
     case R.id.notification_count:
       gotoNotifications();
       break;
     case R.id.settings_nav_text:
        gotoSettings();
        break;
     case R.id.help_nav_text:
        gotoHelp();
        break;
     case R.id.redeem_text:
       gotoEnterCode();
       break;
     case R.id.search_text:
       gotoSearch();
       break;
     case R.id.vr_text:
     case R.id.panorama_text:
       // Both entries open the same theater popup.
       gotoTheaterPopup();
       break;
     case R.id.retrieve_download_info_text:
       // Asks which retrieval to run: the negative button, labelled ok, runs
       // RetrieveAllDownloadInfo with false, and the positive button, labelled all, runs it with
       // true, matching the All/OK wording of the body.
       final PopupInfo popupInfo = new PopupInfo();
       popupInfo.mBody = "Retrieve all information(All) or just the info needed to do a server download(OK)?";
       popupInfo.mPositiveId = ID.all;
       popupInfo.mNegativeId = ID.ok;

       gotoPopup(popupInfo, false, null, new OnPopupClickListener() {
         @Override
         public void onClick() {
           // Tell the curious we're working hard...
           showLoadingOverlay();
           new RetrieveAllDownloadInfo().execute(PMMainActivity.this, false);
         }
       }, new OnPopupClickListener() {
         @Override
         public void onClick() {
           // Tell the curious we're working hard...
           showLoadingOverlay();
           new RetrieveAllDownloadInfo().execute(PMMainActivity.this, true);
         }
       });
      
       break;
    default:
      break;
    }
  }

  @Override
  public void onBackPressed() {
    Fragment dialog = getFragmentManager().findFragmentByTag(FRAGMENT_POPUP);
    // When the tracked popup is showing it is popped with flag 1,
    // FragmentManager.POP_BACK_STACK_INCLUSIVE, which removes that transaction and any above it;
    // resetPopup then shows a parked popup if one exists.
    if (dialog != null && dialog.isVisible() && mPopupId != -1) {
      getFragmentManager().popBackStack(mPopupId, 1);
      resetPopup();
    } else
    if (isDrawerOpen()) {
      closeDrawer();
    } else {
      // Only when no fragment consumed the press is the overlay hidden and the default back run,
      // which pops the back stack or finishes the activity when it is empty.
      if (!fragmentBackPress()) {
        hideLoadingOverlay();
        super.onBackPressed();
      }
    }
  }
  
  /**
   * Clears the tracked popup id and replays the parked request; gotoPopup then clears the parked
   * fields, so a parked popup is shown once.
   */
  public void resetPopup() {
    mPopupId = -1;
    if (mInfo != null)
      gotoPopup(mInfo, mCheckBox, mDismissListener, mNegativeListener, mPositiveListener, mMovieId, mEpisodeNum, mDismissable, mId);
  }
  
  public void popFragmentBackStack() {
    getFragmentManager().popBackStack();
  }

  /**
   * NAV HELPERS
   */
  public void disableDrawer() {
    // Layouts without the header make both disableDrawer and enableDrawer return without changes.
    if (findViewById(R.id.header_logo) == null)
      return;

    // Removes the logo's click handler, hides the nav buttons and locks the drawer closed;
    // enableDrawer reverses this but leaves the menu_count badge to updateNotifications.
    findViewById(R.id.header_logo).setOnClickListener(null);
    findViewById(R.id.menu_button).setVisibility(View.INVISIBLE);
    findViewById(R.id.home_button).setVisibility(View.INVISIBLE);
    findViewById(R.id.menu_count).setVisibility(View.INVISIBLE);
    ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  public void enableDrawer() {
    if (findViewById(R.id.header_logo) == null)
      return;

    findViewById(R.id.header_logo).setOnClickListener(this);
    findViewById(R.id.header_logo).setVisibility(View.VISIBLE);
    findViewById(R.id.menu_button).setVisibility(View.VISIBLE);
    findViewById(R.id.home_button).setVisibility(View.VISIBLE);
    ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  }

  public boolean isDrawerOpen() {
    return ((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(findViewById(R.id.left_drawer));
  }

  public void openDrawer() {
    ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(findViewById(R.id.left_drawer));
  }

  public void closeDrawer() {
    ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(findViewById(R.id.left_drawer));
  }
  
  /**
   * Mirrors the notification count onto the menu badge and the drawer badge, hiding both for a
   * count of 0 or less; runOnUiThread lets background callbacks call it.
   */
  public void updateNotifications() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        int count = DataManager.getNotificationCount();
        if (count > 0) {
          findViewById(R.id.menu_count).setVisibility(View.VISIBLE);
          ((TextView) findViewById(R.id.menu_count)).setText("" + count);
          findViewById(R.id.notification_count).setVisibility(View.VISIBLE);
          ((TextView) findViewById(R.id.notification_count)).setText("" + count);

        } else {
          findViewById(R.id.menu_count).setVisibility(View.GONE);
          findViewById(R.id.notification_count).setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * Gives the first visible fragment among episodic details, details, extra details, promo and
   * enter code the back press and returns its result; a visible user-level fragment instead
   * finishes the activity and counts as handled. false means none of these is visible.
   */
  private boolean fragmentBackPress() {
    Fragment episodicDetails = (Fragment) getFragmentManager().findFragmentByTag(FRAGMENT_EPISODIC_DETAILS);
    Fragment details = getFragmentManager().findFragmentByTag(FRAGMENT_DETAILS);
    Fragment vrdetails = getFragmentManager().findFragmentByTag(FRAGMENT_EXTRA_VR_DETAILS);
    Fragment extraDetails = getFragmentManager().findFragmentByTag(FRAGMENT_EXTRA_DETAILS);
    Fragment promo = getFragmentManager().findFragmentByTag(FRAGMENT_PROMO);
    Fragment userLevel = getFragmentManager().findFragmentByTag(FRAGMENT_USER_LEVEL);
    Fragment enterCode = getFragmentManager().findFragmentByTag(FRAGMENT_ENTER_CODE);
    
    if (episodicDetails != null && episodicDetails.isVisible()) {
      return ((EpisodicDetailsFragment) episodicDetails).onBackPressed();
    } else if (details != null && details.isVisible()) {
      return ((DetailsFragment) details).onBackPressed();
    } else if (extraDetails != null && extraDetails.isVisible()) {
      return ((ExtraDetailsFragment) extraDetails).onBackPressed();
    } else if (promo != null && promo.isVisible()) {
      return ((SpecialPromoFragment) promo).onBackPressed();
    } else if (enterCode != null && enterCode.isVisible()) {
      return ((EnterCodeFragment) enterCode).onBackPressed();
    } else if (userLevel != null && userLevel.isVisible()) {
      finish();
      return true;
    }
    
      return false;
  }

  /**
   * Pops the top back-stack entry when the visible popup's arguments carry PM.popup_id 1; popups
   * from the shorter gotoPopup overloads carry -1 and are left in place.
   */
  private void dismissPopupFragment() {
    Fragment dialog = getFragmentManager().findFragmentByTag(FRAGMENT_POPUP);
    if (dialog != null && dialog.isVisible() && dialog.getArguments() != null
        && dialog.getArguments().getInt("PM.popup_id") == 1)
      getFragmentManager().popBackStack();
  }

  /**
   * A missing shadow view makes findViewById return null and setVisibility throw; the catch turns
   * the call into a no-op, as in showShadow.
   */
  public void hideShadow() {
    try {
      findViewById(R.id.shadow).setVisibility(View.GONE);
    } catch (Exception e) {
    }
  }

  public void showShadow() {
    try {
      findViewById(R.id.shadow).setVisibility(View.VISIBLE);
    } catch (Exception e) {
    }
  }
  
  /**
   * Applies the header background, title image and menu and home icons that ContentLevelManager
   * returns for the current access level; clearLoginInfo sets that level to 0.
   */
  public void updateWithUserLevel() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        findViewById(R.id.header_layout).setBackgroundResource(ContentLevelManager.getHeaderBackground());
        ((ImageView) findViewById(R.id.header_logo)).setImageResource(ContentLevelManager.getTitleImage());
        
        ((ImageView) findViewById(R.id.menu_image)).setImageResource(ContentLevelManager.getMenuIcon());
        ((ImageView) findViewById(R.id.home_image)).setImageResource(ContentLevelManager.getHomeIcon());
      }
    });
  }
  
  public void updateEmail(final String email) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ((TextView) findViewById(R.id.email_text)).setText(email);
      }
    });
  }
  
  /**
   * Refreshes the drawer labels from StringManager and the email line from the pm.USER_EMAIL
   * preference; it runs at creation and each time the menu button opens the drawer, so a language
   * change shows on the next open.
   */
  private void updateLocalization() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          ((TextView) findViewById(R.id.account_nav_text)).setText(StringManager.getString(ID.my_account));
          ((TextView) findViewById(R.id.email_text)).setText(DataManager.getStringPreference(PMMainActivity.this, "pm.USER_EMAIL"));
          
          ((TextView) findViewById(R.id.my_content_nav_text)).setText(StringManager.getString(ID.my_collection));
          ((TextView) findViewById(R.id.download_nav_text)).setText(StringManager.getString(ID.content_manager));
          ((TextView) findViewById(R.id.notification_nav_text)).setText(StringManager.getString(ID.notifications));
          ((TextView) findViewById(R.id.settings_nav_text)).setText(StringManager.getString(ID.settings));
          ((TextView) findViewById(R.id.help_nav_text)).setText(StringManager.getString(ID.help));
          ((TextView) findViewById(R.id.redeem_text)).setText(StringManager.getString(ID.redeem));
        }
      }
    });
  }
  
  /**
   * Fragment Changes
   */
  public final void gotoLocation() {
    // Runs on the calling thread and adds no tag or back-stack entry, unlike the posted goto
    // methods; commitAllowingStateLoss lets the commit proceed even after the activity state has
    // been saved, at the cost of that change being lost if the state is restored.
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_container, new LocationFragment());
    transaction.commitAllowingStateLoss();
  }

  public final void gotoRegionContentTest() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The isFinishing check, repeated in each posted goto method, skips fragment work when the
        // runnable executes after finish() was called.
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_container, new RegionContentFragment(), FRAGMENT_REGION);
          transaction.addToBackStack(FRAGMENT_REGION);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) {}
        }
      }
    });
  }

  /**
   * Called from onCreate on a fresh start; its tag lets handlePushNotification detect the splash
   * screen and store notifications until it is replaced.
   */
  public final void gotoSplash() {
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_container, new SplashFragment(), FRAGMENT_SPLASH);
    transaction.commitAllowingStateLoss();
  }

  /**
   * The overloads fill defaults: id and episode -1, dismissable true and popupId -1, so onPause
   * never removes these popups.
   */
  public final synchronized void gotoPopup(final PopupInfo info, final boolean checkBox, final OnDismissedListener dismissListener,
      final OnPopupClickListener negativeListener, final OnPopupClickListener positiveListener) {
    gotoPopup(info, checkBox, dismissListener, negativeListener, positiveListener, -1, -1, true, -1);
  }

  public final synchronized void gotoPopup(final PopupInfo info, final boolean checkBox, final OnDismissedListener dismissListener,
      final OnPopupClickListener negativeListener, final OnPopupClickListener positiveListener, boolean isDismissable) {
    gotoPopup(info, checkBox, dismissListener, negativeListener, positiveListener, -1, -1, isDismissable, -1);
  }

  public final synchronized void gotoPopup(final PopupInfo info, final boolean checkBox, final OnDismissedListener dismissListener,
      final OnPopupClickListener negativeListener, final OnPopupClickListener positiveListener, int id, int episode, boolean isDismissable) {
    gotoPopup(info, checkBox, dismissListener, negativeListener, positiveListener, id, episode, isDismissable, -1);
  }
  
  /**
   * Shows a PopupFragment, or parks the request when a tracked popup is already up. The arguments
   * bundle is built on the calling thread, the fragment is created and shown on the UI thread, and
   * mPopupId takes the back-stack id that show() returns.
   */
  public final synchronized void gotoPopup(final PopupInfo info, final boolean checkBox, final OnDismissedListener dismissListener,
          final OnPopupClickListener negativeListener, final OnPopupClickListener positiveListener, final int id, final int episode, final boolean isDismissable, final int popupId) {
    if (mPopupId != -1) {
      // A popup is already showing; save this request so it can be shown later
      setupPopupInfo(info, checkBox, dismissListener, negativeListener, positiveListener, id, episode, isDismissable, popupId);
      return;
    }
    
    // Any parked request is cleared because this one is about to be shown, including the request
    // that resetPopup is replaying.
    resetPopupInfo();
    final Bundle args = new Bundle();
    args.putSerializable("PM.serializable_extra_info", info);
    args.putBoolean("PM.boolean_extra_checkbox", checkBox);
    args.putInt("PM.int_extra_movie_id", id);
    args.putInt("PM.int_extra_episode_num", episode);
    args.putBoolean("PM.boolean_extra_dismissable", isDismissable);
    args.putInt("PM.popup_id", popupId);
    
    // Listeners are reset on PopupFragment before the new instance gets its own listeners in the
    // runnable below.
    PopupFragment.resetListeners();
    try {
      // Pauses the calling thread 50 ms before posting; the display, legal and promo popups do the
      // same.
      Thread.sleep(50);
    } catch (InterruptedException e) {
    }

    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          PopupFragment popup = new PopupFragment();
          popup.setNegativeListener(negativeListener);
          popup.setPositiveListener(positiveListener);
          popup.setDismissedListener(dismissListener);
          popup.setArguments(args);

          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.addToBackStack(null);
          try {
            // DialogFragment.show(FragmentTransaction, String) commits the transaction and returns
            // its back-stack id, which onBackPressed later pops inclusively; if show throws,
            // mPopupId keeps its previous value.
            mPopupId = popup.show(transaction, FRAGMENT_POPUP);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
  }
  
  private void setupPopupInfo(PopupInfo info, boolean checkbox, OnDismissedListener dismissListener, OnPopupClickListener negativeListener, OnPopupClickListener positiveListener, int id, int episode, boolean dismissable, int popupId) {
    mInfo = info;
    mCheckBox = checkbox;
    mDismissListener = dismissListener;
    mNegativeListener = negativeListener;
    mPositiveListener = positiveListener;
    mMovieId = id;
    mEpisodeNum = episode;
    mDismissable = dismissable;
    mId = popupId;
  }
  
  /**
   * mCheckBox and mDismissable are not cleared here; the next setupPopupInfo overwrites them.
   */
  private void resetPopupInfo() {
    mInfo = null;
    mDismissListener = null;
    mNegativeListener = null;
    mPositiveListener = null;
    mMovieId = 0;
    mEpisodeNum = -1;
    mId = 0;
  }

  /**
   * Does nothing if any fragment tagged POPUP exists; unlike gotoPopup it neither parks the
   * request nor sets mPopupId, so back on it takes the fragment or default path in onBackPressed.
   */
  public final synchronized void gotoDisplayPopup(final PopupInfo info, final OnDismissedListener dismissListener) {
    Fragment dialog = getFragmentManager().findFragmentByTag(FRAGMENT_POPUP);
    if (dialog != null)
      return;

    final Bundle args = new Bundle();
    args.putSerializable("PM.serializable_extra_info", info);

    try {
      Thread.sleep(50);
    } catch (InterruptedException e) {
    }

    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          DisplayPopupFragment popup = new DisplayPopupFragment();
          popup.setDismissListener(dismissListener);
          popup.setArguments(args);

          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.addToBackStack(null);
          try {
            popup.show(transaction, FRAGMENT_POPUP);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
  }
  
  /**
   * Shows the legal terms without checking for an existing popup and sets mPopupId, so gotoPopup
   * calls made while it is tracked are parked until back is pressed on it.
   */
  public final synchronized void gotoLegalPopup(final OnPopupClickListener acceptListener, final OnPopupClickListener declineListener) {
    try {
      Thread.sleep(50);
    } catch (InterruptedException e) {
    }

    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          LegalPopupFragment popup = new LegalPopupFragment();
          popup.setAcceptListener(acceptListener);
          popup.setDeclineListener(declineListener);
  
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.addToBackStack(null);
          try {
            mPopupId = popup.show(transaction, FRAGMENT_POPUP);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
  }
  
  /**
   * Passes the bonus item's promo thumbnail (only when a packshot exists), title, phrase and
   * linked parent product id to PromoPopupFragment; skipped while any POPUP-tagged fragment
   * exists.
   */
  public final synchronized void gotoPromoPopup(final BonusItem item) {
    Fragment dialog = getFragmentManager().findFragmentByTag(FRAGMENT_POPUP);
    if (dialog != null)
      return;

    final Bundle args = new Bundle();
    if (item.mPromoPackshot != null)
      args.putString("pm.IMAGE_URL", item.mPromoPackshot.mThumbnailUrl);
    args.putString("pm.TITLE_TEXT", item.mPromoTitle);
    args.putString("pm.PHRASE_TEXT", item.mPromoPhrase);
    args.putLong("pm.PARENT_PRODUCT", item.mLinkedParentProductId);

    try {
      Thread.sleep(50);
    } catch (InterruptedException e) {
    }

    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          final PromoPopupFragment popup = new PromoPopupFragment();
          popup.setArguments(args);
    
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.addToBackStack(null);
          try {
            popup.show(transaction, FRAGMENT_POPUP);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
  }
  
  /**
   * Shows the theater popup with no duplicate check and no mPopupId tracking, so back on it
   * follows the normal back-stack path.
   */
  public final synchronized void gotoTheaterPopup() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          final TheaterPopup popup = new TheaterPopup();
    
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.addToBackStack(null);
          try {
            popup.show(transaction, FRAGMENT_POPUP);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
  }
  
  /**
   * Pushes ForgotPasswordFragment on top of the current screen so back returns to that screen.
   */
  public final void gotoForgotPassword() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_container, new ForgotPasswordFragment(), FRAGMENT_FORGOT_PASSWORD);
          transaction.addToBackStack(FRAGMENT_FORGOT_PASSWORD);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }
  
  public final void gotoTemporaryPassword() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_container, new TemporaryPasswordFragment(), FRAGMENT_TEMPORARY_PASSWORD);
          transaction.addToBackStack(FRAGMENT_TEMPORARY_PASSWORD);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }

  /**
   * Clears the back stack and replaces the container without adding an entry, so WelcomeFragment
   * becomes the root and back from it leaves the activity.
   */
  public final void gotoWelcome() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          clearToRootFragment();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_container, new WelcomeFragment(), FRAGMENT_WELCOME);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }

  /**
   * Clears to root and pushes RegisterFragment with email and voucher as arguments; either may be
   * null, and the one-argument overload passes a null email.
   */
  public final void gotoRegister(final String email, final String voucher) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          clearToRootFragment();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          PMFragment fragment = new RegisterFragment();
          Bundle bundle = new Bundle();
          bundle.putString("String.EXTRA_EMAIL", email);
          bundle.putString("String.EXTRA_VOUCHER", voucher);
          fragment.setArguments(bundle);
          transaction.replace(R.id.fragment_container, fragment, FRAGMENT_REGISTER);
          transaction.addToBackStack(FRAGMENT_REGISTER);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }

  public final void gotoRegister(String voucher) {
    gotoRegister(null, voucher);
  }
  
  /**
   * Carries the registration form values to MarketingOptInFragment; its tag is the class name, so
   * isOnFragment with the FRAGMENT_ constants never matches it.
   */
  public final void gotoMarketingOptin(final String email, final String pass, final String confirm, final String code, final int year, final int month, final boolean email_tos) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          PMFragment fragment = new MarketingOptInFragment();
          Bundle bundle = new Bundle();
          bundle.putString("ccp.MARKETING_EMAIL", email);
          bundle.putString("ccp.MARKETING_PASS", pass);
          bundle.putString("ccp.MARKETING_CONF", confirm);
          bundle.putString("ccp.MARKETING_CODE", code);
          bundle.putInt("ccp.MARKETING_YEAR", year);
          bundle.putInt("ccp.MARKETING_MONTH", month);
          bundle.putBoolean("ccp.MARKETING_TOS", email_tos);
          fragment.setArguments(bundle);
          transaction.replace(R.id.fragment_container, fragment, MarketingOptInFragment.class.getName());
          transaction.addToBackStack(MarketingOptInFragment.class.getName());
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }

  /**
   * Pushed without clearing the back stack, with the voucher as its only argument.
   */
  public final void gotoFacebookRegister(final String voucher) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          PMFragment fragment = new FacebookRegisterFragment();
          Bundle bundle = new Bundle();
          bundle.putString("String.EXTRA_VOUCHER", voucher);
          fragment.setArguments(bundle);
          transaction.replace(R.id.fragment_container, fragment, FRAGMENT_FACEBOOK_REGISTER);
          transaction.addToBackStack(FRAGMENT_FACEBOOK_REGISTER);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }

  /**
   * Clears to root before pushing, so LoginFragment sits directly above whichever root fragment is
   * in the container.
   */
  public final void gotoLogin(final String emailId, final String voucher) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          clearToRootFragment();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          PMFragment fragment = new LoginFragment();
          Bundle bundle = new Bundle();
          bundle.putString("String.EXTRA_EMAIL", emailId);
          bundle.putString("String.EXTRA_VOUCHER", voucher);
          fragment.setArguments(bundle);
          transaction.replace(R.id.fragment_container, fragment, FRAGMENT_LOGIN);
          transaction.addToBackStack(FRAGMENT_LOGIN);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }

  public final void gotoLogin(String voucher) {
    gotoLogin(null, voucher);
  }

  /**
   * Does not clear the back stack, so it stacks above the current screen; the 40072 handler uses
   * this to place it above LoginFragment.
   */
  public final void gotoFacebookLogin(final String voucher) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          PMFragment fragment = new FacebookLoginFragment();
          Bundle bundle = new Bundle();
          bundle.putString("String.EXTRA_VOUCHER", voucher);
          fragment.setArguments(bundle);
          transaction.replace(R.id.fragment_container, fragment, FRAGMENT_FACEBOOK_LOGIN);
          transaction.addToBackStack(FRAGMENT_FACEBOOK_LOGIN);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }
  
  /**
   * pm.NEXT_FRAG carries the login flag; the create-account button of the 40005 popup calls this
   * with false.
   */
  public final void gotoCodeEntry(final boolean login) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          clearToRootFragment();
          hideLoadingOverlay();
        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
          PMFragment fragment = new CodeEntryFragment();
          Bundle bundle = new Bundle();
          bundle.putBoolean("pm.NEXT_FRAG", login);
          fragment.setArguments(bundle);          
        	transaction.replace(R.id.fragment_container, fragment, FRAGMENT_CODE_ENTRY);
        	transaction.addToBackStack(FRAGMENT_CODE_ENTRY);
        	try {
        	  transaction.commitAllowingStateLoss();
        	} catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }
  
  /**
   * Queues one popBackStack per current entry, e.g. 3 entries give 3 queued pops that leave only
   * the root fragment; pops run asynchronously but in order before transactions committed after
   * them.
   */
  public void clearToRootFragment() {
    try {
	  int count = getFragmentManager().getBackStackEntryCount();
	  for(int i = 0; i < count; ++i) {
	    getFragmentManager().popBackStack();
	  }
    } catch (Exception e) { e.printStackTrace(); }
  }
  
  /**
   * Root screen: clears the back stack, refreshes the notification badges and replaces without a
   * back-stack entry, so back from home leaves the activity.
   */
  public final void gotoHome() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          clearToRootFragment();
          updateNotifications();
          hideLoadingOverlay();
        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_container, new HomeFragment(), FRAGMENT_HOME);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }
  
  public final void gotoSearch() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          hideLoadingOverlay();
        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_container, new SearchFragment(), FRAGMENT_SEARCH);
          transaction.addToBackStack(FRAGMENT_SEARCH);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }
  
  /**
   * Clears to root and then pushes, so back from this screen returns to the root fragment; extras,
   * notifications, content manager, help, settings, account and enter code follow the same
   * pattern.
   */
  public final void gotoMyContent() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          clearToRootFragment();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_container, new MyContentFragment(), FRAGMENT_MY_CONTENT);
          transaction.addToBackStack(FRAGMENT_MY_CONTENT);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }
  
  public final void gotoExtras() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          clearToRootFragment();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_container, new ExtrasFragment(), FRAGMENT_EXTRAS);
          transaction.addToBackStack(FRAGMENT_EXTRAS);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }
  
  /**
   * Pushed on top of the current screen without clearing.
   */
  public final void gotoSelection() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          hideLoadingOverlay();
        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_container, new SelectionFragment(), FRAGMENT_SELECTION);
          transaction.addToBackStack(FRAGMENT_SELECTION);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }
  
  /**
   * The genre item travels as a Serializable argument under pm.GENRE_ITEM.
   */
  public final void gotoGenre(final GetGenresRequest.Response.GenreItem item) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          hideLoadingOverlay();
        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
          GenreFragment fragment = new GenreFragment();
          Bundle bundle = new Bundle();
          bundle.putSerializable("pm.GENRE_ITEM", item);
          fragment.setArguments(bundle);
          transaction.replace(R.id.fragment_container, fragment, FRAGMENT_GENRE);
          transaction.addToBackStack(FRAGMENT_GENRE);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); } 
        }
      }
    });
  }
  
  public final void gotoNotifications() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          clearToRootFragment();
          hideLoadingOverlay();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_container, new NotificationFragment(), FRAGMENT_NOTIFICATIONS);
          transaction.addToBackStack(FRAGMENT_NOTIFICATIONS);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }
  
  /**
   * Replaces the container as root with no back-stack entry and keeps the fragment in mRedeemFrag
   * for updateRedeemList; handlePushNotification drops notifications while this screen is visible.
   */
  public final void gotoRedeemList(final ArrayList<ForcedItem> items) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          clearToRootFragment();
          hideLoadingOverlay();
        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
          mRedeemFrag = new RedeemMoviesFragment();
          Bundle bundle = new Bundle();
          bundle.putSerializable("pm.FORCED_CONTENT", items);
          mRedeemFrag.setArguments(bundle);
          transaction.replace(R.id.fragment_container, mRedeemFrag, FRAGMENT_REDEEM);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    });
  }
  
  /**
   * Forwards an item to the last redeem list fragment on the UI thread; before any gotoRedeemList
   * has run, mRedeemFrag is null and nothing happens.
   */
  public final void updateRedeemList(final BaseItem item) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          if (mRedeemFrag != null) {
	          mRedeemFrag.updateList(item);
	        }
        }
      }
    });
  }
  
  /**
   * display, id and episode become pm.POPUP_KEY, pm.MOVIE_ID and pm.CHILD_ID; the drawer entry
   * passes false, 0 and 0.
   */
  public final void gotoContentManager(final boolean display, final int id, final int episode) {
  	this.runOnUiThread(new Runnable() {
  		@Override
  		public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
          clearToRootFragment();
          hideLoadingOverlay();
    		  FragmentTransaction transaction = getFragmentManager().beginTransaction();
    		  ContentManagerFragment fragment = new ContentManagerFragment();
    		  Bundle bundle = new Bundle();
    		  bundle.putBoolean("pm.POPUP_KEY", display);
    		  bundle.putInt("pm.MOVIE_ID", id);
    		  bundle.putInt("pm.CHILD_ID", episode);
    		  fragment.setArguments(bundle);
    		  transaction.replace(R.id.fragment_container, fragment, FRAGMENT_CONTENT_MANAGER);
          transaction.addToBackStack(FRAGMENT_CONTENT_MANAGER);
          try {
            transaction.commitAllowingStateLoss();
          } catch (Exception e) { e.printStackTrace(); }
        }
  		}
  	});
  }
  
  /**
   * Unlike most posted goto methods, help, settings and account do not hide the loading overlay.
   */
  public final void gotoHelp() {
  	this.runOnUiThread(new Runnable() {
  		@Override
  		public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          clearToRootFragment();
          closeDrawer();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          Bundle bundle = new Bundle();
          bundle.putBoolean("pm.OPTIONS", sOptionsEnabled);
          HelpFragment fragment = new HelpFragment();
          fragment.setArguments(bundle);          
          transaction.replace(R.id.fragment_container, fragment, FRAGMENT_HELP);
          transaction.addToBackStack(FRAGMENT_HELP);
    	    try {
    	      transaction.commitAllowingStateLoss();
    	    } catch (Exception e) { e.printStackTrace(); }
        }
  		}
  	});
  }
	 
	 /**
	  * Pushed without clearing, with an empty arguments bundle.
	  */
	 public final void gotoSubtitleOptions() {
	   this.runOnUiThread(new Runnable() {
	   @Override
	   public void run() {
	     if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
	       closeDrawer();
	       FragmentTransaction transaction = getFragmentManager().beginTransaction();
	       Bundle bundle = new Bundle();
	       SubtitleOptionsFragment fragment = new SubtitleOptionsFragment();
	       fragment.setArguments(bundle);
	       transaction.replace(R.id.fragment_container, fragment, FRAGMENT_SUBTITLE_OPTIONS);
	       transaction.addToBackStack(FRAGMENT_SUBTITLE_OPTIONS);
	       try {
           transaction.commitAllowingStateLoss();
	       } catch (Exception e) { e.printStackTrace(); }
	     }
	   }
	   });
	 }
	 
	 public final void gotoSettings() {
	  	this.runOnUiThread(new Runnable() {
	  		@Override
	  		public void run() {
          if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
	          clearToRootFragment();
	          closeDrawer();
	          FragmentTransaction transaction = getFragmentManager().beginTransaction();
	          Bundle bundle = new Bundle();
	          bundle.putBoolean("pm.OPTIONS", sOptionsEnabled);
	          SettingsFragment fragment = new SettingsFragment();
	          fragment.setArguments(bundle);          
	          transaction.replace(R.id.fragment_container, fragment, FRAGMENT_SETTINGS);
	          transaction.addToBackStack(FRAGMENT_SETTINGS);
	    	    try {
	    	      transaction.commitAllowingStateLoss();
	    	    } catch (Exception e) { e.printStackTrace(); }
	        }
	  		}
	  	});
	  }
	  
	  public final void gotoAccount() {
	  	this.runOnUiThread(new Runnable() {
	  		@Override
	  		public void run() {
          if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
  	        clearToRootFragment();
  	        closeDrawer();
  	        FragmentTransaction transaction = getFragmentManager().beginTransaction();
  	        Bundle bundle = new Bundle();
  	        AccountFragment fragment = new AccountFragment();
  	        fragment.setArguments(bundle);
  	        transaction.replace(R.id.fragment_container, fragment, FRAGMENT_ACCOUNT);
  	        transaction.addToBackStack(FRAGMENT_ACCOUNT);
  	  	    try {
  	  	      transaction.commitAllowingStateLoss();
  	  	    } catch (Exception e) { e.printStackTrace(); }
  	      }
	  		}
	  	});
	  }
	  
	  /**
	   * Pushed without clearing, so back returns to the screen that opened it, typically the
	   * account or settings screen.
	   */
	  public final void gotoChangePassword() {
	  	this.runOnUiThread(new Runnable() {
	  		@Override
	  		public void run() {
          if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
	          closeDrawer();
	          FragmentTransaction transaction = getFragmentManager().beginTransaction();
	          transaction.replace(R.id.fragment_container, new ChangePasswordFragment(), FRAGMENT_CHANGE_PASSWORD);
	          transaction.addToBackStack(FRAGMENT_CHANGE_PASSWORD);
	    	    try {
	    	      transaction.commitAllowingStateLoss();
	    	    } catch (Exception e) { e.printStackTrace(); }
	        }
	  		}
	  	});
	  }
	  
	  public final void gotoECopy() {
	  	this.runOnUiThread(new Runnable() {
	  		@Override
	  		public void run() {
          if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
            closeDrawer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, new ECopyFragment(), FRAGMENT_ECOPY);
            transaction.addToBackStack(FRAGMENT_ECOPY);
      	    try {
      	      transaction.commitAllowingStateLoss();
      	    } catch (Exception e) { e.printStackTrace(); }
          }
	  		}
	  	});
	  }
	  
	  /**
	   * While EnterCodeFragment is visible, fragmentBackPress hands back presses to it, and a
	   * showing loading overlay makes handlePushNotification delay notifications.
	   */
	  public final void gotoEnterCode() {
	  	this.runOnUiThread(new Runnable() {
	  		@Override
	  		public void run() {
          if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
	          closeDrawer();
	          clearToRootFragment();
	          FragmentTransaction transaction = getFragmentManager().beginTransaction();
	          transaction.replace(R.id.fragment_container, new EnterCodeFragment(), FRAGMENT_ENTER_CODE);
	          transaction.addToBackStack(FRAGMENT_ENTER_CODE);
	    	    try {
	    	      transaction.commitAllowingStateLoss();
	    	    } catch (Exception e) { e.printStackTrace(); }
	        }
	  		}
	  	});
	  }
	  
	  /**
	   * Defaults clearToRoot to false, so the user-level screen is pushed onto the back stack.
	   */
	  public final void gotoUserLevel(ID title, final int level, int credits, boolean mcuHd, ArrayList<ForcedItem> forced) {
	    gotoUserLevel(title, level, credits, mcuHd, forced, false);
	  }
  
  /**
   * title is stored by ordinal, or -1 when null. With clearToRoot the back stack is cleared and
   * the fragment is not added to it, making it the root; without it the screen is pushed. Either
   * way, back on this screen finishes the activity through fragmentBackPress.
   */
  public final void gotoUserLevel(final ID title, final int level, final int credits, final boolean mcuHd, final ArrayList<ForcedItem> forced, final boolean clearToRoot) {
  	this.runOnUiThread(new Runnable() {
  		@Override
  		public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          if (clearToRoot)
              clearToRootFragment();
          closeDrawer();
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          UserLevelFragment fragment = new UserLevelFragment();
          Bundle bundle = new Bundle();
          if (title == null)
            bundle.putInt("pm.TITLE_TEXT", -1);
          else
            bundle.putInt("pm.TITLE_TEXT", title.ordinal());
          bundle.putInt("pm.USER_LEVEL", level);
          bundle.putInt("pm.CREDITS", credits);
          bundle.putSerializable("pm.FORCED_CONTENT", forced);
          bundle.putBoolean("pm.HD_UPGRADE", mcuHd);
          fragment.setArguments(bundle);
          transaction.replace(R.id.fragment_container, fragment, FRAGMENT_USER_LEVEL);
          if (!clearToRoot)
            transaction.addToBackStack(FRAGMENT_USER_LEVEL);
    	    try {
    	      transaction.commitAllowingStateLoss();
    	    } catch (Exception e) { e.printStackTrace(); }
        }
  		}
  	});
  }
  
  public final void gotoCreditExpiration() {
    this.runOnUiThread(new Runnable() {
	  		@Override
	  		public void run() {
          if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
	          closeDrawer();
	          FragmentTransaction transaction = getFragmentManager().beginTransaction();
	          transaction.replace(R.id.fragment_container, new CreditExpirationFragment(), FRAGMENT_CREDIT_EXPIRATION);
	          transaction.addToBackStack(FRAGMENT_CREDIT_EXPIRATION);
	    	    try {
	    	      transaction.commitAllowingStateLoss();
	    	    } catch (Exception e) { e.printStackTrace(); }
	        }
	  		}
	  	});
  }
  
  /**
   * Chooses by the first matching rule: a non-empty external URL opens through an ACTION_VIEW
   * intent, VR content launches the theater, a positive theme id shows ThemeFragment for display
   * type 1 and ThemeGridFragment otherwise, and a positive parent product id opens its details. A
   * feature matching none of these does nothing.
   */
  public final void gotoThemePage(final FeatureItem feature) {
	  if (feature.mExternalUrl != null && !feature.mExternalUrl.isEmpty()) {
		  final Intent intent = new Intent(Intent.ACTION_VIEW);
		  intent.setData(Uri.parse(feature.mExternalUrl));
      startActivity(intent);
		  
	  } else if (feature.mIsVrContent) {
		  UiUtils.launchTheater(this);

	  } else if (feature.mThemeId > 0) {
    	this.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
          if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
            closeDrawer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment fragment;
            if (feature.mDisplayType == 1)
              fragment = new ThemeFragment();
            else
              fragment = new ThemeGridFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("pm.THEME_ID", feature.mThemeId);
            fragment.setArguments(bundle);
            transaction.replace(R.id.fragment_container, fragment, FRAGMENT_THEME);
            transaction.addToBackStack(FRAGMENT_THEME);
      	    try {
      	      transaction.commitAllowingStateLoss();
      	    } catch (Exception e) { e.printStackTrace(); }
          }
    		}
    	});
	  } else if (feature.mParentProductId > 0) {
	    BaseItem movie = DataManager.getItem(feature.mParentProductId);
	    if (movie == null)
	      return;
	    
	    // Same state rule as for notifications: redeemed gives 0, unredeemed with 2 credits gives
	    // 3, unredeemed with 0 credits gives 4.
	    gotoDetails(movie, movie.mRedeemed ? 0 : getAvailableDownloads() > 0 ? 3 : 4);
	  }
  }
	  
	/**
	 * Returns early unless DataManager knows the item's id. Movies go to DetailsFragment and
	 * series to EpisodicDetailsFragment, both with the id and state; any other item is cast to
	 * BonusItem and, except for content types 6 and 7, shown in ExtraDetailsFragment, which
	 * receives only the id.
	 */
	public final void gotoDetails(final BaseItem item, final int state) {
		if (DataManager.getItem(item.mMovieId) == null) {
			Log.e("MainActivity", "Content requested isn't available, id - " + item.mMovieId);
			return;
		}

		if (item instanceof MovieItem) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
						closeDrawer();
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						DetailsFragment fragment = new DetailsFragment();
						Bundle bundle = new Bundle();
						bundle.putInt("pm.MOVIE_ID", item.mMovieId);
						bundle.putSerializable("pm.DETAILS_STATE", state);
						fragment.setArguments(bundle);
						transaction.replace(R.id.fragment_container, fragment, FRAGMENT_DETAILS);
						transaction.addToBackStack(FRAGMENT_DETAILS);
						try {
							transaction.commitAllowingStateLoss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else if (item instanceof SeriesItem) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
						closeDrawer();
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						EpisodicDetailsFragment fragment = new EpisodicDetailsFragment();
						Bundle bundle = new Bundle();
						bundle.putInt("pm.MOVIE_ID", item.mMovieId);
						bundle.putSerializable("pm.DETAILS_STATE", state);
						fragment.setArguments(bundle);
						transaction.replace(R.id.fragment_container, fragment, FRAGMENT_EPISODIC_DETAILS);
						transaction.addToBackStack(FRAGMENT_EPISODIC_DETAILS);
						try {
							transaction.commitAllowingStateLoss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else {
			BonusItem bonus = (BonusItem) item;
			
			// Content types 6 and 7 have no details page
			if (bonus.getContentType() != 6 && bonus.getContentType() != 7) {
			  runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
              closeDrawer();
              FragmentTransaction transaction = getFragmentManager().beginTransaction();
              ExtraDetailsFragment fragment = new ExtraDetailsFragment();
              Bundle bundle = new Bundle();
              bundle.putInt("pm.BONUS_ID", item.mMovieId);
              fragment.setArguments(bundle);
              transaction.replace(R.id.fragment_container, fragment, FRAGMENT_EXTRA_DETAILS);
              transaction.addToBackStack(FRAGMENT_EXTRA_DETAILS);
              try {
                transaction.commitAllowingStateLoss();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        });
			}
		}
	}

	/**
	 * Closes the drawer on the UI thread, records the item for onActivityResult and starts
	 * PlayerActivity for a result with the movie id and episode; the overload below also passes a
	 * streaming URL.
	 */
	public final void gotoPlayer(final BaseItem item, int episode) {
    this.runOnUiThread(new Runnable() {
		  @Override
		  public void run() {
		    if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
		    }
		  }
		});
	  
		mPlaybackItem = item;
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("pm.MOVIE_ITEM", item.mMovieId);
		intent.putExtra("pm.EPISODE", episode);
		startActivityForResult(intent, REQUEST_RADIUS_PLAYER);
	}

	public final void gotoPlayer(final BaseItem item, int episode, final String url) {
    this.runOnUiThread(new Runnable() {
		  @Override
		  public void run() {
		    if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          closeDrawer();
		    }
		  }
		});
	  
		mPlaybackItem = item;
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("pm.MOVIE_ITEM", item.mMovieId);
		intent.putExtra("pm.STREAMING_URL", url);
		intent.putExtra("pm.EPISODE", episode);
		startActivityForResult(intent, REQUEST_RADIUS_PLAYER);
	}
	
	/**
	 * True only when a fragment with the tag exists and is visible, so a tagged fragment that was
	 * replaced but is still in the back stack returns false.
	 */
	public boolean isOnFragment(String fragment) {
	  Fragment page = getFragmentManager().findFragmentByTag(fragment);
    return page != null && page.isVisible();	
	}

  /**
   * A player result code of 1 carries an error message extra, shown in a video-error popup after a
   * 100 ms pause. Any other result shows the promo popup when the played item is a bonus with a
   * promo title, or otherwise the rate-app popup when both the preference and the optional-dialog
   * switch allow it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_RADIUS_PLAYER) {
      if (resultCode == 1) {
        // Precondition: with result code 1 the player returns an intent, since data is read
        // without a null check.
        String error = data.getStringExtra("pmg.ERROR_MESSAGE");
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        
        Log.e("Player Error Code", "" + error);

        PopupInfo popupInfo = new PopupInfo();
        popupInfo.mHeaderId = StringManager.ID.error;
        popupInfo.mBodyIds.add(StringManager.ID.video_error);
        popupInfo.mBody = error;
        popupInfo.mPositiveId = StringManager.ID.ok;

        gotoPopup(popupInfo, false, null, null, null);

      } else {
        if (mPlaybackItem instanceof BonusItem) {
          // Display bonus promo popup
          if (((BonusItem) mPlaybackItem).mPromoTitle != null)
            gotoPromoPopup((BonusItem) mPlaybackItem);
        } else
        // Display rate app popup
        if (DataManager.getBooleanPreference(this, "pm.DISPLAY_RATE_APP") && OptionalDialogDisplayManager.getInstance().getDisplay("pm.RATE_APP_NOTIFICATION")) {
          PopupInfo popupInfo = new PopupInfo();
          popupInfo.mHeaderId = StringManager.ID.rate_header;
          popupInfo.mBodyIds.add(StringManager.ID.rate_messagge);
          popupInfo.mPositiveId = StringManager.ID.rate;
          popupInfo.mNegativeId = StringManager.ID.no_thanks;

          // Either button turns off pm.RATE_APP_NOTIFICATION through disableDisplay, and the
          // positive one also opens the app's store page through a market: URI; the final false
          // makes the popup non-dismissable.
          gotoPopup(popupInfo, false, null, new OnPopupClickListener() {
            @Override
            public void onClick() {
              OptionalDialogDisplayManager.getInstance().disableDisplay(PMMainActivity.this, "pm.RATE_APP_NOTIFICATION");
            }
          }, new OnPopupClickListener() {
            @Override
            public void onClick() {
              OptionalDialogDisplayManager.getInstance().disableDisplay(PMMainActivity.this, "pm.RATE_APP_NOTIFICATION");
              Uri uri = Uri.parse("market://details?id=" + getPackageName());
              startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
          }, false);
        }
      }
    }
    
    // Every result, the player's included, is forwarded to FacebookManager so its login flow
    // receives its own results.
    FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }
	
  /** 
   *  USER HANDLING
   */
  public void setLoginInfo(int credits, String sessionId) {
    mAvailableCredits = credits;
    DataManager.setSession(this, sessionId);
    saveUserData();
  }
  
  public void setTemporaryPasswordCode(String code) {
	  mTemporaryPasswordCode = code;
  }
  
  public String getTemporaryPasswordCode() {
	  return mTemporaryPasswordCode;
  }
  
  /**
   * Adds a signed delta and persists it, e.g. 3 credits with -1 leaves 2; setCreditCount
   * overwrites instead.
   */
  public void updateCreditCount(int credits) {
    mAvailableCredits += credits;
    saveUserData();
  }
  
  public void setCreditCount(int credits) {
    mAvailableCredits = credits;
    saveUserData();
  }

  /**
   * Logs the user out locally: queues a request removing the push token, zeros credits and access
   * level, cancels downloads, empties the session so isLoggedIn turns false, resets cached lists
   * and closes any active Facebook session. It does not navigate; callers choose the next screen.
   */
  public void clearLoginInfo() {
    // Remove push token from backend
    PushNotificationsRequest request = new PushNotificationsRequest(this, GcmManager.mToken, false);
    request.mPriority = 0;
    NetworkManager.getInstance().queueNetworkRequest(request);

    mAvailableCredits = 0;
    ContentLevelManager.setAccessLevel(0, this);
    AnalyticsManager.getInstance().logOut(this);
    ContentManager.getInstance().cancelAllDownloads(this);
    DataManager.setPreference(this, "pm.AVAILABLE_DOWNLOADS", mAvailableCredits);
    DataManager.setSession(this, "");
    DataManager.resetLists(this);
    setCreditCount(mAvailableCredits);
    
    if (Session.getActiveSession() != null)
      Session.getActiveSession().closeAndClearTokenInformation();
  }

  private void saveUserData() {
    DataManager.setPreference(this, "pm.AVAILABLE_DOWNLOADS", mAvailableCredits);
  }
  
  private void loadUserData() {
    mAvailableCredits = DataManager.getIntegerPreference(this, "pm.AVAILABLE_DOWNLOADS");
  }
	
	/**
	 * An empty session string, as set by clearLoginInfo, means logged out.
	 */
	public boolean isLoggedIn() {
    return DataManager.getSession(this).length() != 0;
  }
  
  public int getAvailableDownloads() {
    return mAvailableCredits;
  }
  
  /**
   * Network request response handlers
   */
  public void showLoadingOverlay() {
    sLoaderDisplay = true;
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          View loader = findViewById(R.id.loading_overlay);
          if (loader != null) {
            loader.setVisibility(View.VISIBLE);
            loader.setOnClickListener(PMMainActivity.this);
          }
        }
      }
    });
  }
  
  public void hideLoadingOverlay() {
    // The flag is cleared before the UI update runs, so handlePushNotification stops delaying
    // notifications immediately.
    sLoaderDisplay = false;
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(PMMainActivity.this != null && !PMMainActivity.this.isFinishing()) {
          View loader = findViewById(R.id.loading_overlay);
          if (loader != null) {
            findViewById(R.id.loading_overlay).setVisibility(View.GONE);
            loader.setOnClickListener(null);
          }
        }
      }
    });
  }
  
  /**
   * Maps an error response code to a popup or recovery flow after hiding the overlay; error is the
   * readable code from errorCodeString, appended to most popups as mBody. receivedResponse only
   * sends codes outside 10000 to 19999 and other than 40005 here, so those cases serve direct
   * callers of this public method.
   */
  public void handleNetworkApiResponse(final ApiRequest sentRequest, final ApiRequest.ApiResponse response) {
    hideLoadingOverlay();
    String error = errorCodeString(response.mResponseCode);
    switch (response.mResponseCode) {
    // You should probably handle login failure in LoginFragment
    // when your request is handled there
    case -1:
      // -1 logs the user out before showing the generic network failure.
      clearLoginInfo();
      PopupInfo popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.network_error;
      popupInfo.mBodyIds.add(StringManager.ID.generic_network_failure);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;

    case 10000:
      // 10000 shows nothing.
      break;
      
    case 10001: // Language unavailable
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.lang_unavailable);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 10003: // Temporary Password
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.temporary_password);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 10004:
    case 10007:
    case 40004:   // InvalidVoucherCode
    case 40017:   // VoucherCodeRequired
    case 40018:   // VoucherCodeInvalid
    case 40019:   // Voucher code expired
    case 40020:   // Voucher already redeemed
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.invalid_code_redemption);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 10008: // Legal terms need to be accepted
    case 40070:
      
      // The failed request is kept so receivedResponse can resend it once AcceptLegalsRequest
      // succeeds; declining logs out and returns to the welcome screen.
      mRetryRequest = sentRequest;
      gotoLegalPopup(new OnPopupClickListener() {
        @Override
        public void onClick() {
          showLoadingOverlay();
          AcceptLegalsRequest request = new AcceptLegalsRequest(PMMainActivity.this);
          request.mResponseListener = PMMainActivity.this;
          NetworkManager.getInstance().queueNetworkRequest(request);
        }
      }, new OnPopupClickListener() {
        @Override
        public void onClick() {
          clearLoginInfo();
          gotoWelcome();
        }
      });
      
      break;
      
    case 20000: // Server error
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.network_error;
      // e.g. code 20000 gives the body "Server Error (20000: ServerError)".
      popupInfo.mBody = "Server Error" + error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 20006: // CodeGenerationError
    case 30001: // Invalid API Key
    case 40006: // InvalidDownloadRequestCode
    case 40007: // InvalidLicenseRequestCode
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.request_error);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 20007:
    case 40025:  // No content found
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.content_not_found;
      popupInfo.mBodyIds.add(StringManager.ID.content_unavailable);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 20014:
    case 40000: // InvalidNonce
    case 40001: // InvalidSession
    case 40011: // SessionExpired
      
      // Session problems trigger a re-login with the stored credentials and then a resend of the
      // failed request. READ_PHONE_STATE must be granted first; otherwise a non-dismissable popup
      // appears whose exit button finishes the activity and whose ok button requests the
      // permission with code 0, continuing in onRequestPermissionsResult.
      mRetryRequest = sentRequest;
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
              PackageManager.PERMISSION_GRANTED) {

        PopupInfo popupInfo2 = new PopupInfo();
        popupInfo2.mHeaderId = StringManager.ID.alert;
        popupInfo2.mBodyIds.add(StringManager.ID.single_permission);
        popupInfo2.mNegativeId = ID.exit;
        popupInfo2.mPositiveId = StringManager.ID.ok;
        gotoPopup(popupInfo2, false, null, new OnPopupClickListener() {
          @Override
          public void onClick() {
            finish();
          }
        }, new OnPopupClickListener() {
          @Override
          public void onClick() {
            String[] permission = new String[] {Manifest.permission.READ_PHONE_STATE};
            ActivityCompat.requestPermissions(PMMainActivity.this, permission, 0);
          }
        }, false);
        
        // Returns here because the login is sent from onRequestPermissionsResult once the
        // permission is granted.
        return;
      }
      
      DataManager.updateUniqueId(this);
      String email = DataManager.getStringPreference(this, "pm.USER_EMAIL");
      String password = DataManager.getStringPreference(this, "pm.USER_PASSWORD");
      String code  = LocationHelper.getLanguageForLocale(this);
      LoginRequest request = new LoginRequest(this, URLEncoder.encode(email), password, "", code);
      request.mResponseListener = this;
      NetworkManager.getInstance().queueNetworkRequest(request);
      break;
      
    case 30000: // ThirdPartyInactive
      // Logs out and, when the popup is dismissed, clears the stored API key and finishes the
      // activity; 40010 does the same.
      clearLoginInfo();
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.service_unavailable);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, new OnDismissedListener() {
        @Override
        public void onDismissed() {
          DataManager.setApiKey(PMMainActivity.this, null);
          finish();
        }
      }, null, null);
      break;
      
    case 40003: // InvalidPassword
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.incorrect_password);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 40005: // InvalidUsernameOrPassword
      // Logs out; the negative button, labelled create account, clears pm.HAS_LOGGED_IN and opens
      // code entry without the login flag.
      clearLoginInfo();
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.login_error);
      popupInfo.mBody = error;
      popupInfo.mNegativeId = StringManager.ID.create_account;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, new OnPopupClickListener() {
        @Override
        public void onClick() {
          DataManager.setPreference(PMMainActivity.this, "pm.HAS_LOGGED_IN", false);
          gotoCodeEntry(false);
        }
      }, null);
      break;
      
    case 40008: // InvalidEmailFormat
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.invalid_email);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 40009: // InvalidPasswordFormat
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.invalid_password;
      popupInfo.mBodyIds.add(StringManager.ID.password_requirement);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 40010: // InvalidCountryCode
      clearLoginInfo();
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.territory_not_found;
      popupInfo.mBodyIds.add(StringManager.ID.territory_support_error);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, new OnDismissedListener() {
        @Override
        public void onDismissed() {
          DataManager.setApiKey(PMMainActivity.this, null);
          finish();
        }
      }, null, null);
      break;
      
    case 40014: // DeclinedTermsAndConditions
    case 40013: // DeclinedPrivacyPolicy
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.terms_of_service);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 40015: // AgeNotChecked
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.at_least_18);
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    // Account exists when trying to register
    case 40016:
      // Logs out, then the positive button sends the user to the matching login screen: a
      // RegisterRequest's email is URL-decoded before prefilling, and a Facebook registration goes
      // to the Facebook login with its voucher. For other request types the click only clears
      // pm.HAS_LOGGED_IN.
      clearLoginInfo();
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.previous_account_login);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      popupInfo.mNegativeId = StringManager.ID.cancel;
      gotoPopup(popupInfo, false, null, null, new OnPopupClickListener() {
        @Override
        public void onClick() {
          DataManager.setPreference(PMMainActivity.this, "pm.HAS_LOGGED_IN", false);
          if (sentRequest instanceof RegisterRequest) {
            gotoLogin(URLDecoder.decode(((RegisterRequest) sentRequest).mEmail), ((RegisterRequest) sentRequest).mVoucherCode);
          } else if (sentRequest instanceof FacebookRegisterRequest) {
            gotoFacebookLogin(((FacebookRegisterRequest) sentRequest).mVoucherCode);
          }
        }
      });
      break;
      
    case 40024: // PasswordsDoNotMatch
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.password_match_fail);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 40033: // NotPrimaryDevice
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.device_limit_error);
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 40057: // Voucher not active in the user's country
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.voucher_not_active);
      // Adds the device's ISO location as a part inserted into the message.
      popupInfo.mBodyParts.add(LocationHelper.getISOLocation(this));
      popupInfo.mBody = error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
      
    case 40072: // REQUIRES FACEBOOK LOGIN
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.requires_facebook_login_header;
      popupInfo.mBodyIds.add(StringManager.ID.requires_facebook_login_message);
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, new OnPopupClickListener() {
        @Override
        public void onClick() {
          // These post runnables that run in order: clear, welcome as root, login pushed after
          // another clear, then Facebook login pushed on top, so back leads to login and then
          // welcome.
          clearToRootFragment();
          gotoWelcome();
          gotoLogin(null);
          gotoFacebookLogin(null);
        }
      });
      break;
      
    // You should let your fragment handle these
    // 20013, 20009, 40002, 40012
    default:
      popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.network_error;
      // Shows the server's message followed by the code string, e.g. message "Failed" with code
      // 40002 gives "Failed (40002: InvalidTemporaryPasswordCode)".
      popupInfo.mBody = response.mErrorMessage;
      popupInfo.mBody += error;
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
      break;
    }
  }
  
  public void handleNetworkFailure(String message) {
    handleNetworkFailure(message, null);
  }

  /**
   * listener, which may be null, runs when the error popup is dismissed.
   */
  public void handleNetworkFailure(String message, OnDismissedListener listener) {
    hideLoadingOverlay();
    
    PopupInfo popupInfo = new PopupInfo();
    popupInfo.mHeaderId = StringManager.ID.error;
    popupInfo.mBody = message;
    popupInfo.mPositiveId = StringManager.ID.ok;
    gotoPopup(popupInfo, false, listener, null, null);
    
  }
  
  /**
   * Both branches show the same check-connection popup; only exceptions other than unknown-host
   * and socket errors have their stack trace printed.
   */
  public void handleNetworkExceptionFailure(Exception e) {
    hideLoadingOverlay();

    if ((e instanceof UnknownHostException) || (e instanceof SocketException)) {
      PopupInfo popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.general_network_error;
      popupInfo.mBodyIds.add(StringManager.ID.check_connection);
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);

    } else {
      e.printStackTrace();
      PopupInfo popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.general_network_error;
      popupInfo.mBodyIds.add(StringManager.ID.check_connection);
      popupInfo.mPositiveId = StringManager.ID.ok;
      gotoPopup(popupInfo, false, null, null, null);
    }
  }

  @Override
  public void failedWithException(ApiRequest request, Exception ex) {
    handleNetworkExceptionFailure(ex);
  }

  /**
   * Callback for requests whose listener is this activity, such as the re-login and
   * legal-acceptance requests sent above. 10003 is only logged; other codes from 10000 to 19999
   * count as success, where a login stores session and credits and resends mRetryRequest, and a
   * legal acceptance resends it. Successful responses to other request types are not acted on
   * here.
   */
  @Override
  public void receivedResponse(ApiRequest sentRequest, ApiRequest.ApiResponse response) {
    if (response.mResponseCode == 10003) { // Temporary Password Provided
      Log.e("Main", "Temporary PW provided hit");
    } else if (10000 <= response.mResponseCode && response.mResponseCode <= 19999) { // Request succeeded
      // Retry the request that failed before the login or legal acceptance
      if (sentRequest instanceof LoginRequest) {
        DataManager.setPreference(this, "pm.HAS_LOGGED_IN", true);
        
        LoginRequest.Response res = (LoginRequest.Response) response;
        setLoginInfo(res.mAvailableDownloads, res.mSessionId);
        // mRetryRequest was set by the handleNetworkApiResponse case that led to this login,
        // before any permission popup was shown.
        NetworkManager.getInstance().queueNetworkRequest(mRetryRequest);
      } else if (sentRequest instanceof AcceptLegalsRequest) {
        NetworkManager.getInstance().queueNetworkRequest(mRetryRequest);
      }

    } else if (response.mResponseCode == 40005) {
      // Session expired; ask the user to log in again
      clearLoginInfo();
      PopupInfo popupInfo = new PopupInfo();
      popupInfo.mHeaderId = StringManager.ID.error;
      popupInfo.mBodyIds.add(StringManager.ID.session_expired_error);
      popupInfo.mPositiveId = StringManager.ID.log_in;
      gotoPopup(popupInfo, false, new OnDismissedListener() {
        @Override
        public void onDismissed() {
          gotoLogin(null);
        }
      }, null, null);
    } else {
      handleNetworkApiResponse(sentRequest, response);
    }
  }
  
  /**
   * Builds the suffix " (code: Name)" from a fixed table, e.g. 40011 gives " (40011:
   * SessionExpired)". A code not in the table, such as 10000 or 40057, gives " (code: " with no
   * name or closing parenthesis, since each name string carries its own parenthesis.
   */
  public static String errorCodeString(int code) {
    String result = (" (" + code + ": ");

    switch(code) {
    case 10011:
      result += "AlreadyRedeemedVoucherCode)";
      break;
    case 20000:
      result += "ServerError)";
      break;
    case 20001:
      result += "UnknownWhiteLabel)";
      break;
    case 20002:
      result += "UnknownCampaignGroupError)";
      break;
    case 20003:
      result += "UnknownDeviceError)";
      break;
    case 20004:
      result += "UnknownConsumerError)";
      break;
    case 20005:
      result += "UnknownSessionError)";
      break;
    case 20006:
      result += "CodeGenerationError)";
      break;
    case 20007:
      result += "ParentProductIsNotAssociatedWithCampaignGroup)";
      break;
    case 20008:
      result += "SessionError)";
      break;
    case 20009:
      result += "RegistrationFailed)";
      break;
    case 20010:
      result += "FailedToRegisterDevice)";
      break;
    case 20011:
      result += "FailedToUpdateDownloadState)";
      break;
    case 20012:
      result += "FailedToSendEmail)";
      break;
    case 20013:
      result += "FailedToRedeemVoucher)";
      break;
    case 20015:
      result += "SPDIDNoSetup)";
      break;
    case 20016:
      result += "UnknownThemeError)";
      break;
    case 20017:
      result += "UnknownWhiteLabelCampaignError)";
      break;
    case 20018:
      result += "PromoStateNotFound)";
      break;
    case 20019:
      result += "SoftwareVersionNotFound)";
      break;
    case 20020:
      result += "DeviceMembershipNotFound)";
      break;
    case 30000:
      result += "ThirdPartyInactive)";
      break;
    case 30001:
      result += "InvalidApiKey)";
      break;
    case 30002:
      result += "FacebookLoginDisabled)";
      break;
    case 40000:
      result += "InvalidNonce)";
      break;
    case 40001:
      result += "InvalidSession)";
      break;
    case 40002:
      result += "InvalidTemporaryPasswordCode)";
      break;
    case 40003:
      result += "InvalidPassword)";
      break;
    case 40004:
      result += "InvalidVoucherCode)";
      break;
    case 40005:
      result += "InvalidUsernameOrPassword)";
      break;
    case 40006:
      result += "InvalidDownloadRequestCode)";
      break;
    case 40007:
      result += "InvalidLicenseRequestCode)";
      break;
    case 40008:
      result += "InvalidEmailFormat)";
      break;
    case 40009:
      result += "InvalidPasswordFormat)";
      break;
    case 40010:
      result += "InvalidCountryCode)";
      break;
    case 40011:
      result += "SessionExpired)";
      break;
    case 40012:
      result += "DeviceIdRequired)";
      break;
    case 40013:
      result += "DeclinedPrivacyPolicy)";
      break;
    case 40014:
      result += "DeclinedTermsAndConditions)";
      break;
    case 40015:
      result += "AgeNotChecked)";
      break;
    case 40016:
      result += "AccountExists)";
      break;
    case 40017:
      result += "VoucherCodeRequired)";
      break;
    case 40018:
      result += "VoucherCodeInvalid)";
      break;
    case 40019:
      result += "VoucherCodeExpired)";
      break;
    case 40020:
      result += "VoucherCodeUsed)";
      break;
    case 40021:
      result += "NotEnoughCredits)";
      break;
    case 40022:
      result += "DeviceModelRequired)";
      break;
    case 40023:
      result += "FailedToRedeemProduct)";
      break;
    case 40024:
      result += "PasswordsDoNotMatch)";
      break;
    case 40025:
      result += "NoContentFound)";
      break;
    case 40026:
      result += "InvalidRedemption)";
      break;
    case 40027:
      result += "AutomaticRedemptionUnavailable)";
      break;
    case 40028:
      result += "DeliveryTypeNotAllowed)";
      break;
    case 40029:
      result += "ParentProductNotRedeemed)";
      break;
    case 40030:
      result += "PurchaseLocationRequired)";
      break;
    case 40031:
      result += "ChildProductNotActive)";
      break;
    case 40032:
      result += "DownloadLimitExceeded)";
      break;
    case 40033:
      result += "NotPrimaryDevice)";
      break;
    case 40034:
      result += "VoucherRedemptionUnavailable)";
      break;
    case 40035:
      result += "PromotionUnavailable)";
      break;
    case 40036:
      result += "MovieCreditRedemptionUnavailable)";
      break;
    case 40037:
      result += "DownloadUnavailable)";
      break;
    case 40038:
      result += "InavlidIpCountry)";
      break;
    case 40039:
      result += "NoContentPath)";
      break;
    case 40040:
      result += "SpdidRequired)";
      break;
    case 40041:
      result += "InvalidSpdid)";
      break;
    case 40042:
      result += "SpdidExpired)";
      break;
    case 40043:
      result += "SpdidRawDeviceInvalid)";
      break;
    case 40044:
      result += "ParentProductUnavailable)";
      break;
    case 40045:
      result += "DeviceNoLongerActive)";
      break;
    case 40046:
      result += "InvalidSoftwareVersion)";
      break;
    case 40047:
      result += "ConsumerBlackListed)";
      break;
    case 40048:
      result += "EmailBlackListed)";
      break;
    case 40049:
      result += "DeviceBlackListed)";
      break;
    case 40050:
      result += "IpBlackListed)";
      break;
    case 40051:
      result += "InvalidFacebookToken)";
      break;
    case 40052:
      result += "VoucherCodeInvalidUserType)";
      break;
    case 40053:
      result += "InvalidContentSelection_Type)";
      break;
    case 40054:
      result += "VoucherCodeInvalidCountry)";
      break;
    case 40055:
      result += "VoucherCodeHasntStarted)";
      break;
    case 40056:
      result += "ParentProductNotActive)";
      break;
    case 40058:
      result += "ParentProductDoesNotExist)";
      break;
    case 40059:
      result += "FailedToRedeemProductDefinition)";
      break;
    case 40060:
      result += "InvalidQuality)";
      break;
    case 40061:
      result += "ParentProductDefinitionNotRedeemed)";
      break;
    case 40062:
      result += "OutDatedSoftwareVersion)";
      break;
    case 40063:
      result += "ParentProductIdsMissing)";
      break;
    case 40064:
      result += "ForcedRedemptionDoesNotExist)";
      break;
    case 40065:
      result += "DefinitionRequired)";
      break;
    case 40066:
      result += "WhiteLabelCampaignDownloadDisabled)";
      break;
    case 40067:
      result += "VoucherRuleInvalidDevice)";
      break;
    case 40068:
      result += "ParentProductIdRequired)";
      break;
    case 40069:
      result += "NoEmailAddressRetrievedFromFacebook)";
      break;
    default:
      break;
    }
    
    return result;
  }

}
