package com.belritro.privilegeplus.managers;

import android.content.Context;

import com.belritro.privilegeplus.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends Google Analytics events. Every event method returns without sending unless the last init()
 * read the enabled preference as true, so nothing is sent before init runs.
 */
public class AnalyticsManager
{
	//MEMBERS-------------------------------------------------------------------------------------/

	// The singleton instance
	private static AnalyticsManager sInstance;

	// The tracker used to log the events
	private Tracker mAnalyticsTracker = null;

	// Whether or not analytics is actively being used
	private boolean mAnalyticsActive = false;


	//CONSTRUCTORS--------------------------------------------------------------------------------/

	// Singleton constructor
	private AnalyticsManager()
	{

	}

	/**
	 * @return Returns the singleton instance
	 */
	public static AnalyticsManager getInstance()
	{
		// Created lazily on the first call and kept for the life of the process.
		if (sInstance == null)
			sInstance = new AnalyticsManager();

		return sInstance;
	}


	//INITIALIZATION------------------------------------------------------------------------------/

	/**
	 * Initializes analytics
	 *
	 * @param context Context object
	 */
	public void init(Context context)
	{
		// Get whether or not analytics should be enabled
		mAnalyticsActive = DataManager.getBooleanPreference(context, "pm.GOOGLE_ANALYTICS_ENABLED");

		// The tracker is created once and kept. A later init that reads the preference as false
		// only stops sending and does not drop the tracker.
		if (mAnalyticsActive && mAnalyticsTracker == null)
		{
			// Get the singleton and set the log level to verbose
			GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
			// This sets the log level on the shared GoogleAnalytics instance, so it applies to
			// every tracker in the process.
			ga.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

			// Store the tracker (this will only be around while the app is running)
			mAnalyticsTracker = ga.newTracker(context.getString(R.string.google_analytics_key));
		}
	}


	//APP STATE MONITORING------------------------------------------------------------------------/

	/**
	 * Called when the app is brought into use while it is being used for the first time
	 *
	 * @param context Context object
	 */
	public void firstLaunch(Context context)
	{
		// The tracker is only created when this flag was true at init, so this check comes before
		// any use of it.
		if (!mAnalyticsActive)
			return;

		// Each launch variant overwrites the entry timestamp that appClosed measures from, so a
		// launch call must come before appClosed.
		DataManager.setPreference(context, "pm.ENTRY_TIMESTAMP", System.currentTimeMillis());
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_app_logic))
				.setLabel(context.getString(R.string.analytics_label_app_first_launch))
				.build());
	}

	/**
	 * Called when the app is brought into use, but isn't being used for the first time
	 *
	 * @param context Context object
	 */
	public void regularLaunch(Context context)
	{
		if (!mAnalyticsActive)
			return;

		DataManager.setPreference(context, "pm.ENTRY_TIMESTAMP", System.currentTimeMillis());
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_app_logic))
				.setLabel(context.getString(R.string.analytics_label_app_launch))
				.build());
	}

	/**
	 * Called when the app is brought into use, but the user is running in offline mode
	 *
	 * @param context Context object
	 */
	public void offlineLaunch(Context context)
	{
		if (!mAnalyticsActive)
			return;

		DataManager.setPreference(context, "pm.ENTRY_TIMESTAMP", System.currentTimeMillis());
		// Writes the same timestamp as the other launch variants; only the label marks this launch
		// as offline.
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_app_logic))
				.setLabel(context.getString(R.string.analytics_label_app_offline_launch))
				.build());
	}

	/**
	 * Called when the app is brought out of use
	 *
	 * @param context Context object
	 */
	public void appClosed(Context context)
	{
		if (!mAnalyticsActive)
			return;

		// Get the application launch timestamp and subtract it from the current timestamp
		long timeDeltaMs;
		// Example: an entry stored at 1,000,000 ms and a close at 1,090,000 ms give a value of
		// 90,000, that is, 90 seconds in use.
		timeDeltaMs = System.currentTimeMillis() - DataManager.getLongPreference(context,
				"pm.ENTRY_TIMESTAMP");

		// Send the message (if we can do so)
		if (mAnalyticsTracker != null)
		{
			mAnalyticsTracker.send(new HitBuilders.EventBuilder()
					.setCategory(context.getString(R.string.analytics_category_navigation))
					.setAction(context.getString(R.string.analytics_action_app_logic))
					.setLabel(context.getString(R.string.analytics_label_app_closed))
					.setValue(timeDeltaMs)
					.build());
		}
	}


	//USER ACTIONS---------------------------------------------------------------------------------/

	/**
	 * Called when the user presses the log out button
	 *
	 * @param context Context object
	 */
	public void logOut(Context context)
	{
		if (!mAnalyticsActive)
			return;

		// User action events share one category and the button-press action, so only the label
		// tells them apart.
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_user_action))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_log_out))
				.build());
	}

	/**
	 * Called when the user presses the log in button
	 *
	 * @param context Context object
	 */
	public void loggedIn(Context context)
	{
		if (!mAnalyticsActive)
			return;

		// Sent under the same category and action as logOut; only the label differs.
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_user_action))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_logged_in))
				.build());
	}

	/**
	 * Called when the user plays some content from the progressive download estimation page
	 *
	 * @param context Context object
	 * @param id      The movie or bonus id
	 */
	public void playContentProgressive(Context context, long id)
	{
		if (!mAnalyticsActive)
			return;

		// The id goes in the event value, not the label, so different content is told apart only
		// by value.
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_user_action))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_played_content_progressive))
				.setValue(id)
				.build());
	}

	/**
	 * Called when the user plays some content from the full download page
	 *
	 * @param context Context object
	 * @param id      The movie or bonus id
	 */
	public void playContentComplete(Context context, long id)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_user_action))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_played_content_complete))
				.setValue(id)
				.build());
	}

	/**
	 * Called when the user plays a bonus or movie trailer
	 *
	 * @param context Context object
	 * @param id      The movie or bonus id
	 */
	public void playTrailer(Context context, long id)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_user_action))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_played_trailer))
				.setValue(id)
				.build());
	}

	/**
	 * Called when the user selects some featured content
	 *
	 * @param context Context object
	 * @param id      The banner id
	 */
	public void selectFeature(Context context, long id)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_user_action))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_selected_feature))
				.setValue(id)
				.build());
	}

	/**
	 * Called when the user changes the audio language
	 *
	 * @param context  Context object
	 * @param language The language to give analytics
	 */
	public void changeAudio(Context context, String language)
	{
		if (!mAnalyticsActive)
			return;

		// The language is appended with no separator, so any spacing must be in the string
		// resource. A null language appends the text "null".
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_user_action))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_changed_audio) + language)
				.build());
	}

	/**
	 * Called when the user changes the subtitle language
	 *
	 * @param context  Context object
	 * @param language The language to give analytics
	 */
	public void changedSubs(Context context, String language)
	{
		if (!mAnalyticsActive)
			return;

		// As in changeAudio, the language is appended straight onto the label.
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_user_action))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_changed_sub) + language)
				.build());
	}

	/**
	 * Called when the user presses the pause unallowed download button
	 *
	 * @param context Context object
	 * @param id      The movie or bonus id
	 */
	public void pauseDownload(Context context, long id)
	{
		if (!mAnalyticsActive)
			return;

		// Records the press with the content id as the value.
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_user_action))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_download_paused))
				.setValue(id)
				.build());
	}

	/**
	 * Called when the user exits content playback
	 *
	 * @param context Context object
	 * @param id      The movie or bonus id
	 */
	public void playbackExited(Context context, long id)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_user_action))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_exited_playback))
				.setValue(id)
				.build());
	}

	/**
	 * Called when a user deletes content
	 *
	 * @param context Context object
	 * @param id      The movie or bonus id
	 */
	public void deleteContent(Context context, long id)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_user_action))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_deleted_content))
				.setValue(id)
				.build());
	}

	/**
	 * Called when a user goes to download a title and the state of the download may have a
	 * dependency on the download's location; currently sends no event
	 *
	 * @param context  Context object
	 * @param id       The movie or bonus id
	 * @param location The download's location state
	 */
	public void downloadLocation(Context context, long id, int location)
	{
		if (!mAnalyticsActive)
			return;
	}


	//NAVIGATION----------------------------------------------------------------------------------/

	/**
	 * Called when the user navigates to Facebook Login
	 *
	 * @param context Context object
	 */
	public void navFacebookLogin(Context context)
	{
		if (!mAnalyticsActive)
			return;

		// Navigation events use the button-press action under the navigation category, while the
		// launch events use the app-logic action.
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_facebook_login))
				.build());
	}

	/**
	 * Called when the user navigates to Facebook Create Account
	 *
	 * @param context Context object
	 */
	public void navFacebookCreateAccount(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_facebook_create_account))
				.build());
	}

	/**
	 * Called when the user navigates to Login
	 *
	 * @param context Context object
	 */
	public void navLogin(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_login))
				.build());
	}

	/**
	 * Called when the user navigates to Create Account
	 *
	 * @param context Context object
	 */
	public void navCreateAccount(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_create_account))
				.build());
	}

	/**
	 * Called when the user navigates to Home
	 *
	 * @param context Context object
	 */
	public void navHome(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_home))
				.build());
	}

	/**
	 * Called when the user navigates to Forced Redemption
	 *
	 * @param context Context object
	 */
	public void navForcedRedemption(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_forced_redemption))
				.build());
	}

	/**
	 * Called when the user navigates to My Collection
	 *
	 * @param context Context object
	 */
	public void navMyCollection(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_my_collection))
				.build());
	}

	/**
	 * Called when the user navigates to Bonus Content
	 *
	 * @param context Context object
	 */
	public void navBonusContent(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_bonus_content))
				.build());
	}

	/**
	 * Called when the user navigates to Selection Genres
	 *
	 * @param context Context object
	 */
	public void navSelectionGenres(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_selection_genres))
				.build());
	}

	/**
	 * Called when the user navigates to Selection Genre
	 *
	 * @param context Context object
	 * @param id      The genre id
	 */
	public void navSelectionGenre(Context context, long id)
	{
		if (!mAnalyticsActive)
			return;

		// The genre id travels as the event value, and the label is the same for every genre.
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_selection_genre))
				.setValue(id)
				.build());
	}

	/**
	 * Called when the user navigates to Movie Details
	 *
	 * @param context Context object
	 * @param id      The movie id
	 */
	public void navMovieDetails(Context context, long id)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_movie_details))
				.setValue(id)
				.build());
	}

	/**
	 * Called when the user navigates to Bonus Details
	 *
	 * @param context Context object
	 * @param id      The bonus id
	 */
	public void navBonusDetails(Context context, long id)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_bonus_details))
				.setValue(id)
				.build());
	}

	/**
	 * Called when the user navigates to Episode Details
	 *
	 * @param context Context object
	 * @param id      The bonus id
	 */
	public void navEpisodeDetails(Context context, long id)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_episodic_details))
				.setValue(id)
				.build());
	}

	/**
	 * Called when the user navigates to Help
	 *
	 * @param context Context object
	 */
	public void navHelp(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_help))
				.build());
	}

	/**
	 * Called when the user navigates to Account
	 *
	 * @param context Context object
	 */
	public void navAccount(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_account))
				.build());
	}

	/**
	 * Called when the user navigates to Content Manager
	 *
	 * @param context Context object
	 */
	public void navContentManager(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_navigation))
				.setAction(context.getString(R.string.analytics_action_button_press))
				.setLabel(context.getString(R.string.analytics_label_content_manager))
				.build());
	}


	//LOCATION LOOKUP MEANS-----------------------------------------------------------------------/

	/**
	 * Called when location decisions are made using a simulated location
	 *
	 * @param context Context object
	 */
	public void locationSim(Context context)
	{
		if (!mAnalyticsActive)
			return;

		// Location lookup events have their own category with the app-logic action, and the label
		// names the lookup method.
		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_location_lookup))
				.setAction(context.getString(R.string.analytics_action_app_logic))
				.setLabel(context.getString(R.string.analytics_label_location_sim))
				.build());
	}

	/**
	 * Called when location decisions are made using the GPS location
	 *
	 * @param context Context object
	 */
	public void locationGPS(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_location_lookup))
				.setAction(context.getString(R.string.analytics_action_app_logic))
				.setLabel(context.getString(R.string.analytics_label_location_gps))
				.build());
	}

	/**
	 * Called when location decisions are made using the user's IP address
	 *
	 * @param context Context object
	 */
	public void locationIP(Context context)
	{
		if (!mAnalyticsActive)
			return;

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory(context.getString(R.string.analytics_category_location_lookup))
				.setAction(context.getString(R.string.analytics_action_app_logic))
				.setLabel(context.getString(R.string.analytics_label_location_ip))
				.build());
	}
}
