/*
 * Shows a message after a code redemption or level change and decides what the OK button does
 * next. onCreateView reads the level, credits, HD flag, title id and a list of forced-content
 * groups from the arguments. It picks the message by priority (one pending forced title, several
 * pending forced titles, level change, credits, HD upgrade, else all content) and stores the
 * matching step in mNext. onClick acts on mNext, either navigating or queueing a redeem or
 * rejection request for the first forced group. On success receivedResponse removes that group and
 * reopens this screen for the rest, or goes home when only one group was left.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.managers.ContentLevelManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.ForcedItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.ProductRedemptionRejectionRequest;
import com.belritro.privilegeplus.network.requests.RedeemParentProductsRequest;

import java.util.ArrayList;

public class UserLevelFragment extends PMFragment implements View.OnClickListener, NetworkResponseListener
{
	/**
	 * Argument keys; FORCED_CONTENT_KEY must hold a serializable ArrayList of ForcedItem, and
	 * TITLE_TEXT_KEY an ordinal of StringManager.ID.
	 */
	public static final String USER_LEVEL_KEY = "pm.USER_LEVEL";
	public static final String CREDITS_KEY = "pm.CREDITS";
	public static final String HD_UPGRADE_KEY = "pm.HD_UPGRADE";
	public static final String FORCED_CONTENT_KEY = "pm.FORCED_CONTENT";
	public static final String TITLE_TEXT_KEY = "pm.TITLE_TEXT";

	/**
	 * Values of mNext: NEXT_HOME navigates home, NEXT_FORCED_XY opens the redeem list,
	 * NEXT_FORCED_SINGLE redeems the one title, and NEXT_HOME_ALL_CONTENT rejects the first forced
	 * group or goes home.
	 */
	private static final int NEXT_HOME = 0;
	private static final int NEXT_FORCED_XY = 1;
	private static final int NEXT_FORCED_SINGLE = 2;
	private static final int NEXT_HOME_ALL_CONTENT = 3;

	private int mNext;
	/**
	 * Index 0 is the group this screen handles; it must be non-null, since size() is called on it
	 * without a check.
	 */
	private ArrayList<ForcedItem> mForcedContent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_user_level, null);

		((PMMainActivity) getActivity()).disableDrawer();

		getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

		rootView.findViewById(R.id.accept_button).setOnClickListener(this);
		rootView.findViewById(R.id.decline_button).setOnClickListener(this);

		((Button) rootView.findViewById(R.id.accept_button)).setText(StringManager.getString(StringManager.ID.ok));
		((Button) rootView.findViewById(R.id.decline_button)).setText(StringManager.getString(StringManager.ID.cancel));

		int credits = getArguments().getInt(CREDITS_KEY);

		// Defaults to -1 when absent, which falls to the welcome_back message if the level branch
		// is reached.
		int userLevel = getArguments().getInt(USER_LEVEL_KEY, -1);

		int titleId = getArguments().getInt(TITLE_TEXT_KEY);

		boolean hdUpgrade = getArguments().getBoolean(HD_UPGRADE_KEY);

		mForcedContent = (ArrayList<ForcedItem>) getArguments().getSerializable(FORCED_CONTENT_KEY);

		String title = "";

		// The value indexes StringManager.ID by ordinal; a negative id leaves the title empty, and
		// one past the last value throws ArrayIndexOutOfBoundsException.
		if (titleId > -1)
		{
			title = StringManager.getString(StringManager.ID.values()[titleId]);
		}

		String body = "";

		ForcedItem force = null;

		boolean anyForced = false;

		// Only the first group is examined.
		if (mForcedContent.size() > 0)
		{
			force = mForcedContent.get(0);

			for (int i = 0; i < force.mContent.size(); i++)
			{
				BaseItem b = force.mContent.get(i);

				// An item is pending if it is unredeemed, or redeemed below its maximum
				// definition; for example, user definition 1 with maximum 2 counts. The first
				// match ends the scan.
				if (b.mUserDefinition < b.mMaxDefinition || !b.mRedeemed)
				{
					// Check for x of y.
					anyForced = true;
					break;
				}
			}
		}

		// One pending group with exactly one item: offer to redeem it, with a visible decline
		// button.
		if (force != null && anyForced && force.mContent.size() == 1)
		{
			mNext = NEXT_FORCED_SINGLE;

			// Redeem one.
			BaseItem b = force.mContent.get(0);
			body = StringManager.formatString(StringManager.ID.code_unlocks_title, b.mTitle);
			rootView.findViewById(R.id.decline_button).setVisibility(View.VISIBLE);

			ImageView img = (ImageView) rootView.findViewById(R.id.movie_packshot_image);
			img.setTag(0);
			ImageLoader.queueImageRequest(getActivity(), img, null, 0, b.mMainPackshot.mThumbnailUrl, b.mMovieId);
		}
		else if (force != null && anyForced && force.mContent.size() > 1)
		{
			// Redeem x of y.
			mNext = NEXT_FORCED_XY;
			// Example: 2 available credits and 5 items in the group pass "2" and "5" into the
			// message.
			body = StringManager.formatString(StringManager.ID.code_unlocks_number_titles, "" + force.mAvailableCredits,
				"" + force.mContent.size());
		}
		else if (userLevel != ContentLevelManager.getUserLevel())
		{
			// User level upgrade.
			mNext = NEXT_HOME;

			// Levels 3 and 4 share one message; any other value, including -1, gets welcome_back.
			switch (userLevel)
			{
				case 1:
				{
					body = StringManager.getString(StringManager.ID.silver_user_welcome_message);
				}
				break;

				case 2:
				{
					body = StringManager.getString(StringManager.ID.gold_user_welcome_message);
				}
				break;

				case 3:
				case 4:
				{
					body = StringManager.getString(StringManager.ID.goldplus_user_welcome_message);
				}
				break;

				default:
				{
					body = StringManager.getString(StringManager.ID.welcome_back);
				}
				break;
			}

			// Credits are substituted only when the message has a %s; for example, "%s credits"
			// with 5 becomes "5 credits". A formatting error keeps the raw text.
			if (body.contains("%s"))
			{
				try
				{
					body = String.format(body, credits);
				}
				catch (Exception e)
				{
					// Just go with it.
				}
			}
		}
		else if (credits > 0)
		{
			// Redemption with no forced content.
			mNext = NEXT_HOME;
			// Reached only when no forced title is pending and the level is unchanged.
			body = StringManager.formatString(StringManager.ID.code_unlocks_credit, "" + credits);
		}
		else if (hdUpgrade)
		{
			// HD Upgrade
			mNext = NEXT_HOME;
			title = StringManager.getString(StringManager.ID.congratulations_hd_upgrade_header);
			body = StringManager.getString(StringManager.ID.hd_upgrade_only);
		}
		else
		{
			// Fallback: a forced group may still be present here if every item is already redeemed
			// at maximum definition; accepting then rejects it.
			mNext = NEXT_HOME_ALL_CONTENT;
			body = StringManager.getString(StringManager.ID.all_content);
		}

		((TextView) rootView.findViewById(R.id.title_text)).setText(title);
		((TextView) rootView.findViewById(R.id.desc_text)).setText(body);

		// Called after the message is chosen, so the level comparison above sees the level from
		// before this screen.
		ContentLevelManager.setAccessLevel(userLevel, (PMMainActivity) getActivity());

		return rootView;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.accept_button:
			{
				switch (mNext)
				{
					case NEXT_HOME:
					{
						// Let the user go.
						((PMMainActivity) getActivity()).gotoHome();
					}
					break;

					case NEXT_FORCED_XY:
					{
						// Give the user x of y.
						((PMMainActivity) getActivity()).gotoRedeemList(mForcedContent);
					}
					break;

					case NEXT_FORCED_SINGLE:
					{
						// Redeem the single title at its maximum definition.
						String redeemKey = mForcedContent.get(0).mContent.get(0).mMovieId + "-"
							+ mForcedContent.get(0).mContent.get(0).mMaxDefinition;
						// The key is "movieId-maxDefinition"; for example, movie 42 with maximum
						// definition 2 gives "42-2". It is sent with the group's forced id.
						RedeemParentProductsRequest request = new RedeemParentProductsRequest(getActivity(), redeemKey,
							mForcedContent.get(0).mForcedId);
						// On success receivedResponse moves on to the next group or home.
						request.mResponseListener = this;
						NetworkManager.getInstance().queueNetworkRequest(request);

					}
					break;

					case NEXT_HOME_ALL_CONTENT:
					{
						// A leftover group is rejected so receivedResponse can remove it; with no
						// group, go straight home.
						if (mForcedContent.size() > 0)
						{
							ProductRedemptionRejectionRequest request = new ProductRedemptionRejectionRequest(getActivity(),
								mForcedContent.get(0).mForcedId);
							request.mResponseListener = this;
							NetworkManager.getInstance().queueNetworkRequest(request);
						}
						else
						{
							((PMMainActivity) getActivity()).gotoHome();
						}
					}
					break;
				}
			}
			break;

			case R.id.decline_button:
			{
				// Decline is only made visible in the single-title case; it asks for confirmation
				// before rejecting the first group.
				PopupInfo popup = new PopupInfo();

				popup.mHeaderId = StringManager.ID.warning;
				popup.mNegativeId = StringManager.ID.cancel;
				popup.mPositiveId = StringManager.ID.ok;
				popup.mBodyIds.add(StringManager.ID.xofy_exit_confirm);

				OnPopupClickListener listener = new OnPopupClickListener()
				{
					@Override
					public void onClick()
					{
						ProductRedemptionRejectionRequest request = new ProductRedemptionRejectionRequest(getActivity(),
							mForcedContent.get(0).mForcedId);
						// The outer fragment is the listener, so this rejection follows the same
						// receivedResponse path as accept.
						request.mResponseListener = UserLevelFragment.this;

						NetworkManager.getInstance().queueNetworkRequest(request);
					}
				};

				((PMMainActivity) getActivity()).gotoPopup(popup, false, null, null, listener, false);
			}
			break;
		}
	}

	@Override
	public void failedWithException(ApiRequest request, Exception e)
	{
		// Network failures go to the activity's generic handler; mNext and the group list stay as
		// they were.
		if (getActivity() == null)
		{
			return;
		}

		((PMMainActivity) getActivity()).handleNetworkExceptionFailure(e);
	}

	@Override
	public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
	{
		if (getActivity() == null)
		{
			return;
		}

		// Codes 10000 to 19999 inclusive count as success for both redeem and rejection requests.
		if (10000 <= response.mResponseCode
			&& response.mResponseCode <= 19999)
		{
			// With more than one group, the handled group is dropped and this screen reopens for
			// the rest; for example, 3 groups leave 2, and the first of those is shown next.
			if (mForcedContent.size() > 1)
			{
				mForcedContent.remove(0);

				// The user needs to decide what to do with the other(s).
				((PMMainActivity) getActivity()).gotoUserLevel(null, ContentLevelManager.getUserLevel(), 0, false, mForcedContent,
					true);
			}
			else
			{
				((PMMainActivity) getActivity()).gotoHome();
			}
		}
		else
		{
			((PMMainActivity) getActivity()).handleNetworkApiResponse(request, response);
		}
	}
}
