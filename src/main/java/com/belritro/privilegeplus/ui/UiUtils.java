/*
 * Static helpers shared by screens: screen-class checks, version and date formatting, keyboard
 * dismissal, quality labels and trailer launching. Both setupDetailsRights overloads first hide a
 * details view's action buttons and dim and disable delete. They then reveal only the controls
 * that the item's lock, coming-soon, streaming and download state allow. Any exception, such as
 * one from a missing view, is printed and leaves the view partly updated. setupUtils writes the
 * one shared field that isSmallDevice reports, so it must run first for that flag to take effect.
 */
package com.belritro.privilegeplus.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.data.BonusItem;
import com.belritro.privilegeplus.network.data.MovieItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UiUtils {
	
	/**
	 * Set only by setupUtils and never cleared, so it is false until that call.
	 */
	private static boolean sIsSmallDevice = false;

	public static void setupUtils(Activity act) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int currentOrientation = act.getResources().getConfiguration().orientation;

		// Checked only at the time of the call. A 720-pixel-wide portrait screen counts as small,
		// but a screen read in landscape never does.
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT && displayMetrics.widthPixels <= 720) {
			sIsSmallDevice = true;
		}
	}

	public static boolean isSmallDevice() {
		return sIsSmallDevice;
	}

	public static boolean isTablet(Context c){ 
		// Read from a boolean resource, so the answer follows whichever resource qualifiers match
		// the current configuration.
		return c.getResources().getBoolean(R.bool.isTablet);
	}
	
	public static boolean needsAccelerometerAdjustment(Context context) {
		
		if (isTablet(context)) {
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			
			int rotation = wm.getDefaultDisplay().getRotation();
			int currentOrientation = context.getResources().getConfiguration().orientation;
			
			// True when rotation and reported orientation disagree, for example a 90-degree
			// rotation with a portrait configuration. This happens on displays whose natural
			// orientation is landscape. Non-tablets always get false.
			return (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) && currentOrientation == Configuration.ORIENTATION_PORTRAIT ||
					(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && currentOrientation == Configuration.ORIENTATION_LANDSCAPE;
		}
		else {
			return false;
		}
	}

	public static String getVersion(String build) {
		// Any build string containing "IN" is replaced by a fixed version string, and any other
		// string is returned unchanged.
		if(build.contains("IN")) {
			build = "01.00.41";
		}
		return build;
	}

	public static void dismissIME(Activity act) {
		if (act == null) {
			return;
		}

		// With no focused view, getCurrentFocus returns null and the resulting exception is
		// swallowed, so the call does nothing.
		try {
			View view = act.getCurrentFocus();
			InputMethodManager imm = (InputMethodManager)  act.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) { }
	}

	public static String millisToString(long millis) {
		final Date date = new Date(millis);
		// The date uses the device's default time zone, so 0 becomes 01-01-1970 only where the
		// offset is zero or positive.
		return new SimpleDateFormat("dd-MM-yyyy").format(date);
	}

	@SuppressWarnings("deprecation")
	public static void setupDetailsRights(final View view, final MovieItem movieItem, final boolean isUnlocked, final boolean connectionDependent, final boolean canStream) {
		
		try {
			final View downloadButton = view.findViewById(R.id.download_movie_clickable);
			final View deleteButton = view.findViewById(R.id.delete_clickable);
			final View playButton = view.findViewById(R.id.play_clickable);
			final View progressiveButton = view.findViewById(R.id.progressive_play_clickable);
			final View streamButton = view.findViewById(R.id.stream_clickable);
			final View optionsButton = view.findViewById(R.id.options_button);
			final View progressHolder = view.findViewById(R.id.progress_holder);
			final View downloadingProgress = view.findViewById(R.id.downloading_progress);
			final View pauseProgress = view.findViewById(R.id.paused_progress);
			final View redeemButton = view.findViewById(R.id.redeem_clickable);

			// Every control starts hidden or disabled, so each branch below only has to reveal
			// what applies, and repeat calls on the same view start from the same state.
			progressHolder.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			downloadingProgress.setVisibility(View.GONE);
			pauseProgress.setVisibility(View.GONE);
			redeemButton.setVisibility(View.GONE);
			progressiveButton.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			deleteButton.setAlpha(0.3f);
			deleteButton.setClickable(false);

			if (isUnlocked) {
				// INVISIBLE rather than GONE keeps these buttons' space in the layout, so
				// neighbouring views do not shift.
				streamButton.setVisibility(View.INVISIBLE);
				optionsButton.setVisibility(View.INVISIBLE);

				if (!connectionDependent) { 
					// Redeem is offered only when the item is not connection-dependent and is
					// either unredeemed or has a user definition below the maximum. For example,
					// user 2 of max 3 still shows it after redemption.
					if (!movieItem.hasBeenRedeemed() || movieItem.mUserDefinition < movieItem.mMaxDefinition) {
						redeemButton.setVisibility(View.VISIBLE);
					}
				}
				
				if (movieItem.isComingSoon()) {
					view.findViewById(R.id.coming_soon_image).setVisibility(View.VISIBLE);
				}
			} else {
				if (movieItem.isComingSoon()) {

					// A locked coming-soon item shows the coming-soon image instead of the stream
					// and options buttons.
					streamButton.setVisibility(View.INVISIBLE);
					optionsButton.setVisibility(View.INVISIBLE);

					if (movieItem.isComingSoon()) {
						view.findViewById(R.id.coming_soon_image).setVisibility(View.VISIBLE);
					}

				} else {
					if (canStream) {
						streamButton.setVisibility(View.VISIBLE);
					} else {
						streamButton.setVisibility(View.INVISIBLE);
					}

					((TextView)view.findViewById(R.id.audio_language_text)).setText(StringManager.getString(StringManager.ID.audio));
					((TextView)view.findViewById(R.id.subtitles_text)).setText(StringManager.getString(StringManager.ID.subtitles));
					((TextView)view.findViewById(R.id.quality_text)).setText(StringManager.getString(StringManager.ID.quality));
					((TextView)view.findViewById(R.id.stream_quality_text)).setText(StringManager.getString(StringManager.ID.highest_stream_quality));
					// Stream depends on canStream, but options is always shown for locked items
					// that are not coming soon.
					optionsButton.setVisibility(View.VISIBLE);

					// 1 = downloading, 2 = downloaded
					if (movieItem.getDownloadState() == 1) {
						// While downloading, only the progress area is shown, and download, play
						// and delete stay as reset.
						downloadingProgress.setVisibility(View.VISIBLE);
						progressHolder.setVisibility(View.VISIBLE);

						LayerDrawable progressDrawable = (LayerDrawable)((ProgressBar)view.findViewById(R.id.downloading_bar)).getProgressDrawable();
						progressDrawable.findDrawableByLayerId(android.R.id.progress);
					} else if (movieItem.getDownloadState() == 2) {
						// Once downloaded, delete becomes usable and play appears.
						deleteButton.setAlpha(1f);
						deleteButton.setClickable(true);
						playButton.setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading));
					} else {
						// Any other state, for example 0, shows the download button.
						downloadButton.setVisibility(View.VISIBLE);
						((TextView)view.findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading));
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bonus items follow the same reset and download-state rules as movies but skip the lock,
	 * redeem and coming-soon checks. Stream is shown only when there is transaction data, and the
	 * options button is left untouched.
	 */
	@SuppressWarnings("deprecation")
	public static void setupDetailsRights(final View view, final BonusItem bonusItem, final boolean hasTransactionData) {

		try {
			final View downloadButton = view.findViewById(R.id.download_movie_clickable);
			final View deleteButton = view.findViewById(R.id.delete_clickable);
			final View playButton = view.findViewById(R.id.play_clickable);
			final View progressiveButton = view.findViewById(R.id.progressive_play_clickable);
			final View progressHolder = view.findViewById(R.id.progress_holder);
			final View downloadingProgress = view.findViewById(R.id.downloading_progress);
			final View pauseProgress = view.findViewById(R.id.paused_progress);

			progressHolder.setVisibility(View.GONE);
			downloadButton.setVisibility(View.GONE);
			downloadingProgress.setVisibility(View.GONE);
			pauseProgress.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			progressiveButton.setVisibility(View.GONE);
			deleteButton.setAlpha(0.3f);
			deleteButton.setClickable(false);

		

			((TextView)view.findViewById(R.id.audio_language_text)).setText(StringManager.getString(StringManager.ID.audio));
			((TextView)view.findViewById(R.id.subtitles_text)).setText(StringManager.getString(StringManager.ID.subtitles));
			((TextView)view.findViewById(R.id.quality_text)).setText(StringManager.getString(StringManager.ID.quality));
			((TextView)view.findViewById(R.id.stream_quality_text)).setText(StringManager.getString(StringManager.ID.highest_stream_quality));
			View streamView = view.findViewById(R.id.stream_clickable);

			if (hasTransactionData) {
				streamView.setVisibility(View.VISIBLE);
			} else {
				streamView.setVisibility(View.INVISIBLE);
			}

			// 1 = downloading, 2 = downloaded
			if (bonusItem.getDownloadState() == 1) {
				downloadingProgress.setVisibility(View.VISIBLE);
				progressHolder.setVisibility(View.VISIBLE);

				LayerDrawable progressDrawable = (LayerDrawable)((ProgressBar)view.findViewById(R.id.downloading_bar)).getProgressDrawable();
				progressDrawable.findDrawableByLayerId(android.R.id.progress);
			} else if (bonusItem.getDownloadState() == 2) {
				deleteButton.setAlpha(1f);
				deleteButton.setClickable(true);
				playButton.setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading));
			} else {
				downloadButton.setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.downloading_progress_text)).setText(StringManager.getString(StringManager.ID.downloading));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setupVrDetailsRights(final View view, final BonusItem bonusItem) {

	}

	public static String getQualityString(int quality) {
		
		// Any code other than 1, 3 or 4 gives the default, so 0 and 2 both return "480p", while 3
		// returns "720p".
		int qualityInt = 480;
		
		if (quality == 1) {
			qualityInt = 240;
		} else if (quality == 3) {
			qualityInt = 720;
		} else if (quality == 4) {
			qualityInt = 1080;
		}
		
		return String.format("%dp", qualityInt);
	}

	public static void launchTrailer(final Activity act, String trailerUrl, int movieItemId) {

		if (act == null) {
			return;
		}

		ConnectivityManager connManager = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Either Wi-Fi or mobile must report a connection. Otherwise an error popup is shown
		// instead of the trailer.
		if ((mWifi!= null && mWifi.isConnected()) || (mMobile!= null && mMobile.isConnected())) {

			Uri uri = Uri.parse(trailerUrl);

			final PackageManager packageManager = act.getPackageManager();
			final Intent videoFinderIntent = new Intent(Intent.ACTION_VIEW);
			videoFinderIntent.setType("video/mp4");
			videoFinderIntent.setDataAndType(uri, "video/mp4");
			List<ResolveInfo> videoActivities = packageManager.queryIntentActivities(videoFinderIntent, 2);

			// With no installed player for video/mp4, the method returns without recording
			// analytics.
			if (videoActivities == null || videoActivities.size() == 0) {
				return;
			} else {
				// Analytics are recorded as soon as a player exists, before the launch itself.
				final AnalyticsManager analytics = AnalyticsManager.getInstance();
				analytics.playTrailer(act, movieItemId);

				ActivityInfo activityInfo = videoActivities.get(0).activityInfo;

				// Uses the first resolved player by default, but prefers the first one whose
				// package name contains the listed substring.
				for (int i = 0; i < videoActivities.size(); ++i) {
					if (videoActivities.get(i).activityInfo.applicationInfo.packageName.contains("sonyericsson")) {
						activityInfo = videoActivities.get(i).activityInfo;
						break;
					}
				}
				final ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
				final Intent launchIntent = new Intent(Intent.ACTION_VIEW);
				launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Starting through the application context rather than an activity requires
				// FLAG_ACTIVITY_NEW_TASK.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				launchIntent.setComponent(componentName);
				launchIntent.setDataAndType(uri, "video/mp4");
				act.getApplication().startActivity(launchIntent);
			}
		} else {
			// With no connection an error popup is built. The cast that follows requires act to be
			// a PMMainActivity, and any other activity throws ClassCastException.
			final PopupInfo popupInfo = new PopupInfo();
			popupInfo.mHeaderId = StringManager.ID.general_network_error;
			popupInfo.mBodyIds.add(StringManager.ID.check_connection);
			popupInfo.mPositiveId = StringManager.ID.ok;
			((PMMainActivity)act).gotoPopup(popupInfo, false, null, null, null);
		}
	}
	
	public static void launchTheater(final Activity act) {
		
	}
}
