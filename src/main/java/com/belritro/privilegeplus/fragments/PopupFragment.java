/*
 * Builds a generic dialog from a serialized PopupInfo plus Bundle flags: onCreateView resolves the
 * button labels, title and message through StringManager, picks a one- or two-button layout and
 * wires the clicks. A tap only records the chosen response and calls the host's onBackPressed. The
 * matching listener runs later in onDestroy, after the activity's resetPopup, followed by the
 * dismissed listener. Listeners sit in static fields, so every instance shares them, and they stay
 * set until replaced or cleared by resetListeners.
 */
package com.belritro.privilegeplus.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.fragments.listeners.OnDismissedListener;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.data.BaseItem;

public class PopupFragment extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	public final static String SERIALIZABLE_EXTRA_INFO = "PM.serializable_extra_info";
	public final static String BOOLEAN_EXTRA_CHECKBOX = "PM.boolean_extra_checkbox";
	public final static String BOOLEAN_EXTRA_DISMISSABLE = "PM.boolean_extra_dismissable";
	public final static String INT_EXTRA_MOVIE_ID = "PM.int_extra_movie_id";
	public final static String INT_EXTRA_EPISODE_NUM = "PM.int_extra_episode_num";
	public final static String FRAGMENT_ID = "PM.popup_id";

	public final static int LOGOUT_POPUP = 1;

	private final static int RESPONSE_DISMISSED = 0;
	private final static int RESPONSE_POSITIVE = 1;
	private final static int RESPONSE_NEGATIVE = 2;

	/**
	 * Records which control closed the popup. It stays RESPONSE_DISMISSED unless a labelled button
	 * was tapped, and onDestroy reads it to decide whether the positive or negative listener
	 * fires.
	 */
	private int mResponseState;

	/**
	 * These are static, so a listener set through one instance applies to whichever popup is
	 * destroyed next, and it stays until resetListeners clears it.
	 */
	private static OnPopupClickListener sNegativeListener;
	private static OnPopupClickListener sPositiveListener;
	private static OnDismissedListener sDismissedListener;

	private View mView;

	private boolean mCheckBox;
	private boolean mDismissable;
	private String mNegativeButton;
	private String mPositiveButton;
	private BaseItem mMovieItem;
	private int mEpisodeNum;

	public PopupFragment()
	{
		mResponseState = RESPONSE_DISMISSED;
		mView = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		PopupInfo info = (PopupInfo)getArguments().getSerializable(SERIALIZABLE_EXTRA_INFO);
		mCheckBox = getArguments().getBoolean(BOOLEAN_EXTRA_CHECKBOX);
		// Dismissable defaults to true when absent, so background taps close the popup unless the
		// caller passes false; a missing movie id or episode number reads as -1.
		mDismissable = getArguments().getBoolean(BOOLEAN_EXTRA_DISMISSABLE, true);
		int movieId = getArguments().getInt(INT_EXTRA_MOVIE_ID, -1);
		mEpisodeNum = getArguments().getInt(INT_EXTRA_EPISODE_NUM, -1);

		// -1 means no movie; otherwise the item is looked up here and kept for the life of the
		// popup.
		if (movieId != -1)
		{
			mMovieItem = DataManager.getMovieItem(movieId);
		}

		StringManager.ID requestedId;
		// COUNT_ALWAYS_LAST means there is no string id, so the raw part text becomes the label.
		// With an id, the part fills the template: "Delete %s" with part "x" gives "Delete x". If
		// neither is set, the label stays null and the button is left out.
		if (info.mNegativeId != StringManager.ID.COUNT_ALWAYS_LAST)
		{
			mNegativeButton = StringManager.getString(info.mNegativeId);
			if (info.mNegativePart != null)
			{
				mNegativeButton = String.format(mNegativeButton, info.mNegativePart);
			}
		}
		else
		{
			if (info.mNegativePart != null)
			{
				mNegativeButton = info.mNegativePart;
			}
		}

		// The positive label is resolved the same way as the negative one.
		if (info.mPositiveId != StringManager.ID.COUNT_ALWAYS_LAST)
		{
			mPositiveButton = StringManager.getString(info.mPositiveId);
			if (info.mPositivePart != null)
			{
				mPositiveButton = String.format(mPositiveButton, info.mPositivePart);
			}
		}
		else
		{
			if (info.mPositivePart != null)
			{
				mPositiveButton = info.mPositivePart;
			}
		}

		String title = "";
		requestedId = info.mHeaderId;
		String translation = StringManager.getString(requestedId);
		// The header part is formatted into the translation only when the translation is
		// non-empty; otherwise the part alone, or failing that the translation, becomes the title.
		if (info.mHeaderPart != null && translation.length() > 0)
		{
			title = String.format(translation, info.mHeaderPart);
		}
		else
		{
			if (info.mHeaderPart != null)
			{
				title = info.mHeaderPart;
			}
			else
			{
				title = translation;
			}
		}
		// Asterisks are removed from the title whichever branch produced it.
		title = title.replace("*", "");
		String message = "";
		// There are three message modes: the plain body when there are no body ids; the joined
		// body-id strings formatted with up to five parts; or the same with translated language
		// names added as the last format arguments.
		if (info.mBody != null && info.mBodyIds.size() == 0)
		{
			message = info.mBody;
		}
		else if (info.mLanguage.size() == 0)
		{
			StringBuilder messageBuilder = new StringBuilder("");
			for (int i = 0; i < info.mBodyIds.size(); i++)
			{
				messageBuilder.append(StringManager.getString(info.mBodyIds.get(i))).append(" ");
			}
			// The strings are joined with single spaces and the trailing space is trimmed, so ids
			// for "A" and "B" give "A B".
			message = messageBuilder.toString().trim();

			try
			{
				// With zero parts or more than five, the joined text stays unformatted; a format
				// exception is swallowed and leaves the text as it was before formatting.
				if (info.mBodyParts.size() == 1)
				{
					message = String.format(message, info.mBodyParts.get(0));
				}
				else if (info.mBodyParts.size() == 2)
				{
					message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1));
				}
				else if (info.mBodyParts.size() == 3)
				{
					message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2));
				}
				else if (info.mBodyParts.size() == 4)
				{
					message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), info.mBodyParts.get(3));
				}
				else if (info.mBodyParts.size() == 5)
				{
					message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), info.mBodyParts.get(3), info.mBodyParts.get(4));
				}
			}
			catch (Exception ignored) { }
			// The body is appended after formatting with no separator, so a % inside it is not
			// interpreted.
			if (info.mBody != null)
			{
				message += info.mBody;
			}
		}
		else
		{
			StringBuilder messageBuilder = new StringBuilder("");
			for (int i = 0; i < info.mBodyIds.size(); i++)
			{
				messageBuilder.append(StringManager.getString(info.mBodyIds.get(i))).append(" ");
			}
			message = messageBuilder.toString().trim();
			String language1 = null;
			String language2 = null;
			// Languages are translated through the activity, and the language names follow the
			// parts: two parts and one language format as (part0, part1, language1).
			if (info.mLanguage.size() == 1)
			{
				language1 = StringManager.getTranslationForLanguage(info.mLanguage.get(0), getActivity());
			}
			else if (info.mLanguage.size() == 2)
			{
				language1 = StringManager.getTranslationForLanguage(info.mLanguage.get(0), getActivity());
				language2 = StringManager.getTranslationForLanguage(info.mLanguage.get(1), getActivity());
			}

			try
			{
				if (language2 == null)
				{
					if (info.mBodyParts.size() == 0)
					{
						message = String.format(message, language1);
					}
					else if (info.mBodyParts.size() == 1)
					{
						message = String.format(message, info.mBodyParts.get(0), language1);
					}
					else if (info.mBodyParts.size() == 2)
					{
						message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1), language1);
					}
					else if (info.mBodyParts.size() == 3)
					{
						message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), language1);
					}
					else if (info.mBodyParts.size() == 4)
					{
						message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), info.mBodyParts.get(3), language1);
					}
					else if (info.mBodyParts.size() == 5)
					{
						message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), info.mBodyParts.get(3), info.mBodyParts.get(4), language1);
					}
				}
				else
				{
					if (info.mBodyParts.size() == 0)
					{
						message = String.format(message, language1, language2);
					}
					else if (info.mBodyParts.size() == 1)
					{
						message = String.format(message, info.mBodyParts.get(0), language1, language2);
					}
					else if (info.mBodyParts.size() == 2)
					{
						message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1), language1, language2);
					}
					else if (info.mBodyParts.size() == 3)
					{
						message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), language1, language2);
					}
					else if (info.mBodyParts.size() == 4)
					{
						message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), info.mBodyParts.get(3), language1, language2);
					}
					else if (info.mBodyParts.size() == 5)
					{
						message = String.format(message, info.mBodyParts.get(0), info.mBodyParts.get(1), info.mBodyParts.get(2), info.mBodyParts.get(3), info.mBodyParts.get(4), language1, language2);
					}
				}
			}
			catch (Exception ignored) { }
			if (info.mBody != null)
			{
				message += info.mBody;
			}
		}

		// The layout depends on which labels resolved. With no negative label the single-button
		// layout is used even when there is no positive label either, and then its button has no
		// text and no listener.
		if (mNegativeButton == null)
		{
			mView = inflater.inflate(R.layout.dialog_single_popup, null);
		}
		else
		{
			if (mPositiveButton == null)
			{
				// Reuse the single-button layout, turning its button into the negative one
				mView = inflater.inflate(R.layout.dialog_single_popup, null);
				mView.findViewById(R.id.popup_positive_text).setId(R.id.popup_negative_text);
			}
			else
			{
				mView = inflater.inflate(R.layout.dialog_popup, null);
			}
		}

		// A listener on the foreground makes it take taps inside the dialog body, so they don't
		// reach the root view's listener; onClick has no case for popup_fg, so those taps do
		// nothing.
		mView.setOnClickListener(this);
		mView.findViewById(R.id.popup_fg).setOnClickListener(this);

		((TextView)mView.findViewById(R.id.popup_title_text)).setText(title);
		((TextView)mView.findViewById(R.id.popup_content_text)).setText(message);
		if (mNegativeButton != null)
		{
			((TextView)mView.findViewById(R.id.popup_negative_text)).setText(mNegativeButton);
			mView.findViewById(R.id.popup_negative_text).setOnClickListener(this);
		}
		if (mPositiveButton != null)
		{
			((TextView)mView.findViewById(R.id.popup_positive_text)).setText(mPositiveButton);
			mView.findViewById(R.id.popup_positive_text).setOnClickListener(this);
		}
		// The checkbox is made visible and wired only when the argument flag asks for it.
		if (mCheckBox)
		{
			mView.findViewById(R.id.popup_check_box).setVisibility(View.VISIBLE);
			((CompoundButton)mView.findViewById(R.id.popup_check_box)).setOnCheckedChangeListener(this);
		}

		return mView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);
		// Window features must be requested before content is set, and DialogFragment installs the
		// onCreateView result later, so the dialog gets no title bar.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	public void setNegativeListener(OnPopupClickListener negativeListener)
	{
		sNegativeListener = negativeListener;
	}

	public void setPositiveListener(OnPopupClickListener positiveListener)
	{
		sPositiveListener = positiveListener;
	}

	public void setDismissedListener(OnDismissedListener dismissedListener)
	{
		sDismissedListener = dismissedListener;
	}

	@Override
	public void onClick(View view)
	{
		// Each case rechecks the label, so a control without text cannot produce a response. It
		// also needs an attached activity, because closing goes through its onBackPressed.
		switch (view.getId())
		{
			case R.id.popup_negative_text:
			{
                if (mNegativeButton == null || getActivity() == null) break;
				mResponseState = RESPONSE_NEGATIVE;
				getActivity().onBackPressed();
				break;
			}
			case R.id.popup_positive_text:
			{
				if (mPositiveButton == null || getActivity() == null) break;
				mResponseState = RESPONSE_POSITIVE;
				getActivity().onBackPressed();
				break;
			}
			case R.id.popup_bg:
			{
				// Background taps close only dismissable popups, and they leave the state at
				// RESPONSE_DISMISSED, so only the dismissed listener fires.
				if (getActivity() == null || !mDismissable) break;
				mResponseState = RESPONSE_DISMISSED;
				getActivity().onBackPressed();
				break;
			}
		}
	}

	@Override
	public void onDestroy()
	{
		((PMMainActivity)getActivity()).resetPopup();

		// At most one of the positive and negative listeners fires, chosen by mResponseState; the
		// dismissed listener then runs on every destroy, including after a button tap.
		if (mResponseState == RESPONSE_POSITIVE && sPositiveListener != null) sPositiveListener.onClick();
		if (mResponseState == RESPONSE_NEGATIVE && sNegativeListener != null) sNegativeListener.onClick();

		if (sDismissedListener != null) sDismissedListener.onDismissed();

		super.onDestroy();
	}

	boolean mLoopStopper = false;
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b)
	{
		if (mLoopStopper)
		{
			mLoopStopper = false;
			return;
		}
		mLoopStopper = true;
	}

	/**
	 * Clears all three shared listeners so that later popups don't call back into an earlier
	 * caller.
	 */
	public static void resetListeners()
	{
		sNegativeListener = null;
		sPositiveListener = null;
		sDismissedListener = null;
	}
}
