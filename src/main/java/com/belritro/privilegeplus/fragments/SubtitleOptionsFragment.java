/*
 * Builds a subtitle settings screen of ten spinners, each restored from and written back to an
 * integer or boolean preference through DataManager, plus reset and preview buttons. onCreateView
 * fills each spinner from localized labels, selects the stored value, and only then attaches this
 * fragment as the selection listener; onItemSelected later maps the chosen position back to the
 * same key. For every spinner except size and easy reader, the stored number is the list position
 * itself, so the order of entries in each list is the stored encoding. Reset writes default values
 * to preferences and moves every spinner to match.
 */
package com.belritro.privilegeplus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.SubtitlePreviewActivity;
import com.belritro.privilegeplus.adapters.SpinnerAdapter;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;

import java.util.ArrayList;

public class SubtitleOptionsFragment extends PMFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_subtitle_options, null);

		// turn on header
		getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);

		((PMMainActivity) getActivity()).showShadow();

		((TextView) v.findViewById(R.id.title_text)).setText(StringManager.getString(StringManager.ID.subtitle_option));

		// The dimension is in pixels; dividing by the system font scale removes the user's
		// text-size setting from it, e.g. 26 px at fontScale 1.3 gives 20. All ten spinners share
		// this one size.
		float fontScale = getActivity().getResources().getConfiguration().fontScale;
		float spinnerTextSize = getActivity().getResources().getDimension(R.dimen.download_spinner_text_size) / fontScale;

		// reset
		((Button) v.findViewById(R.id.reset_button)).setText(StringManager.getString(StringManager.ID.reset_default));
		v.findViewById(R.id.reset_button).setOnClickListener(this);

		// preview
		((Button) v.findViewById(R.id.preview_button)).setText(StringManager.getString(StringManager.ID.preview));
		v.findViewById(R.id.preview_button).setOnClickListener(this);

		// font
		((TextView) v.findViewById(R.id.font_text)).setText(StringManager.getString(StringManager.ID.font));

		// Positions 0 to 4 are what get stored in pm.SUBTITLE_FONT, so inserting or reordering
		// entries changes the meaning of values already saved.
		ArrayList<String> fontList = new ArrayList<>();
		fontList.add(StringManager.getString(StringManager.ID.font_monospaced_serif));
		fontList.add(StringManager.getString(StringManager.ID.font_proportional_serif));
		fontList.add(StringManager.getString(StringManager.ID.font_monospace_sans_serif));
		fontList.add(StringManager.getString(StringManager.ID.font_proportional_sans_serif));
		fontList.add(StringManager.getString(StringManager.ID.font_casual));

		final Spinner font = (Spinner) v.findViewById(R.id.font_selector);
		SpinnerAdapter fontAdapter = new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, fontList, spinnerTextSize);
		font.setAdapter(fontAdapter);
		// The stored int is used directly as the adapter position, matching how onItemSelected
		// writes it.
		font.setSelection(DataManager.getIntegerPreference(getActivity(), "pm.SUBTITLE_FONT"));
		// Attaching the listener in a posted Runnable defers it past the pending layout pass; a
		// Spinner reports its initial selection to any listener present during layout, which would
		// otherwise write the restored value back as if the user had chosen it. Every spinner
		// below repeats this pattern.
		font.post(new Runnable()
		{
			public void run()
			{
				font.setOnItemSelectedListener(SubtitleOptionsFragment.this);
			}
		});

		// font color
		((TextView) v.findViewById(R.id.font_color_text)).setText(StringManager.getString(StringManager.ID.color));

		// One color list backs three spinners (font color, background color, caption window
		// color), so its order fixes the encoding of all three preferences; for example index 1 is
		// the black label, which reset uses for both background and caption color.
		final ArrayList<String> colorList = new ArrayList<>();
		colorList.add(StringManager.getString(StringManager.ID.white));
		colorList.add(StringManager.getString(StringManager.ID.black));
		colorList.add(StringManager.getString(StringManager.ID.blue));
		colorList.add(StringManager.getString(StringManager.ID.green));
		colorList.add(StringManager.getString(StringManager.ID.magenta));
		colorList.add(StringManager.getString(StringManager.ID.red));
		colorList.add(StringManager.getString(StringManager.ID.yellow));
		colorList.add(StringManager.getString(StringManager.ID.cyan));

		final Spinner color = (Spinner) v.findViewById(R.id.font_color_selector);
		SpinnerAdapter colorAdapter = new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, colorList, spinnerTextSize);
		color.setAdapter(colorAdapter);
		color.setSelection(DataManager.getIntegerPreference(getActivity(), "pm.SUBTITLE_COLOR"));
		color.post(new Runnable()
		{
			public void run()
			{
				color.setOnItemSelectedListener(SubtitleOptionsFragment.this);
			}
		});

		// opacity
		((TextView) v.findViewById(R.id.font_opacity_text)).setText(StringManager.getString(StringManager.ID.character_opacity));

		// Character opacity offers three steps while background and caption opacity offer four
		// (adding 0%), so a stored index names the same percentage across the three only for
		// values 0 to 2.
		ArrayList<String> characterOpacityList = new ArrayList<>();
		characterOpacityList.add(StringManager.getString(StringManager.ID.percent_100));
		characterOpacityList.add(StringManager.getString(StringManager.ID.percent_75));
		characterOpacityList.add(StringManager.getString(StringManager.ID.percent_25));

		final Spinner charOpacity = (Spinner) v.findViewById(R.id.font_opacity_selector);
		SpinnerAdapter characterOpacityAdapter = new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, characterOpacityList, spinnerTextSize);
		charOpacity.setAdapter(characterOpacityAdapter);
		charOpacity.setSelection(DataManager.getIntegerPreference(getActivity(), "pm.SUBTITLE_FONT_OPACITY"));
		charOpacity.post(new Runnable()
		{
			public void run()
			{
				charOpacity.setOnItemSelectedListener(SubtitleOptionsFragment.this);
			}
		});

		// size
		((TextView) v.findViewById(R.id.size_text)).setText(StringManager.getString(StringManager.ID.size));

		ArrayList<String> sizeList = new ArrayList<>();
		sizeList.add(StringManager.getString(StringManager.ID.small));
		sizeList.add(StringManager.getString(StringManager.ID.standard));
		sizeList.add(StringManager.getString(StringManager.ID.large));

		final Spinner size = (Spinner) v.findViewById(R.id.size_selector);
		SpinnerAdapter sizeAdapter = new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, sizeList, spinnerTextSize);
		size.setAdapter(sizeAdapter);

		// stored value 0 is "standard" (position 1) and 1 is "small" (position 0)
		int sizeConfiguration = DataManager.getIntegerPreference(getActivity(), "pm.SUBTITLE_SIZE");
		// Values above 1 pass through unchanged, so a stored 2 selects "large" at position 2;
		// onItemSelected applies the inverse swap.
		if (sizeConfiguration == 0)
		{
			size.setSelection(1);
		}
		else if (sizeConfiguration == 1)
		{
			size.setSelection(0);
		}
		else
		{
			size.setSelection(sizeConfiguration);
		}

		size.post(new Runnable()
		{
			public void run()
			{
				size.setOnItemSelectedListener(SubtitleOptionsFragment.this);
			}
		});

		// edge
		((TextView) v.findViewById(R.id.font_edge_text)).setText(StringManager.getString(StringManager.ID.character_edge));

		ArrayList<String> edgeList = new ArrayList<>();
		edgeList.add(StringManager.getString(StringManager.ID.edge_none));
		edgeList.add(StringManager.getString(StringManager.ID.edge_raised));
		edgeList.add(StringManager.getString(StringManager.ID.edge_depressed));
		edgeList.add(StringManager.getString(StringManager.ID.edge_uniform));
		edgeList.add(StringManager.getString(StringManager.ID.edge_drop_shadow));
		
		final Spinner edge = (Spinner) v.findViewById(R.id.font_edge_selector);
		SpinnerAdapter edgeAdapter = new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, edgeList, spinnerTextSize);
		edge.setAdapter(edgeAdapter);
		edge.setSelection(DataManager.getIntegerPreference(getActivity(), "pm.SUBTITLE_FONT_EDGE"));
		edge.post(new Runnable()
		{
			public void run()
			{
				edge.setOnItemSelectedListener(SubtitleOptionsFragment.this);
			}
		});

		// background color
		((TextView) v.findViewById(R.id.background_color_text)).setText(StringManager.getString(StringManager.ID.background_color));

		final Spinner backgroundColor = (Spinner) v.findViewById(R.id.background_color_selector);
		// Reuses colorList, so stored background values share the font color encoding.
		SpinnerAdapter backgroundColorAdapter = new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, colorList, spinnerTextSize);
		backgroundColor.setAdapter(backgroundColorAdapter);
		backgroundColor.setSelection(DataManager.getIntegerPreference(getActivity(), "pm.SUBTITLE_BACKGROUND"));
		backgroundColor.post(new Runnable()
		{
			public void run()
			{
				backgroundColor.setOnItemSelectedListener(SubtitleOptionsFragment.this);
			}
		});

		// background opacity
		((TextView) v.findViewById(R.id.background_opacity_text)).setText(StringManager.getString(StringManager.ID.background_opacity));

		ArrayList<String> backgroundOpacityList = new ArrayList<>();
		backgroundOpacityList.add(StringManager.getString(StringManager.ID.percent_100));
		backgroundOpacityList.add(StringManager.getString(StringManager.ID.percent_75));
		backgroundOpacityList.add(StringManager.getString(StringManager.ID.percent_25));
		backgroundOpacityList.add(StringManager.getString(StringManager.ID.percent_0));

		final Spinner backgroundOpacity = (Spinner) v.findViewById(R.id.background_opacity_selector);
		SpinnerAdapter backgroundOpacityAdapter = new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, backgroundOpacityList, spinnerTextSize);
		backgroundOpacity.setAdapter(backgroundOpacityAdapter);
		backgroundOpacity.setSelection(DataManager.getIntegerPreference(getActivity(), "pm.SUBTITLE_BACKGROUND_OPACITY"));
		backgroundOpacity.post(new Runnable()
		{
			public void run()
			{
				backgroundOpacity.setOnItemSelectedListener(SubtitleOptionsFragment.this);
			}
		});

		// caption window color
		((TextView) v.findViewById(R.id.caption_color_text)).setText(StringManager.getString(StringManager.ID.caption_window_color));

		final Spinner captionColor = (Spinner) v.findViewById(R.id.caption_color_selector);
		SpinnerAdapter captionColorAdapter = new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, colorList, spinnerTextSize);
		captionColor.setAdapter(captionColorAdapter);
		captionColor.setSelection(DataManager.getIntegerPreference(getActivity(), "pm.SUBTITLE_CAPTION_COLOR"));
		captionColor.post(new Runnable()
		{
			public void run()
			{
				captionColor.setOnItemSelectedListener(SubtitleOptionsFragment.this);
			}
		});

		// caption window opacity
		((TextView) v.findViewById(R.id.caption_opacity_text)).setText(StringManager.getString(StringManager.ID.caption_window_opacity));

		final Spinner captionOpacity = (Spinner) v.findViewById(R.id.caption_opacity_selector);
		// Caption window opacity reuses the four-entry background opacity list and so its
		// encoding.
		SpinnerAdapter captionOpacityAdapter = new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, backgroundOpacityList, spinnerTextSize);
		captionOpacity.setAdapter(captionOpacityAdapter);
		captionOpacity.setSelection(DataManager.getIntegerPreference(getActivity(), "pm.SUBTITLE_CAPTION_OPACITY"));
		captionOpacity.post(new Runnable()
		{
			public void run()
			{
				captionOpacity.setOnItemSelectedListener(SubtitleOptionsFragment.this);
			}
		});

		// easy reader
		((TextView) v.findViewById(R.id.easy_reader_text)).setText(StringManager.getString(StringManager.ID.easy_reader));

		ArrayList<String> easyReaderList = new ArrayList<>();
		easyReaderList.add(StringManager.getString(StringManager.ID.off));
		easyReaderList.add(StringManager.getString(StringManager.ID.on));

		final Spinner easyReader = (Spinner) v.findViewById(R.id.easy_reader_selector);
		SpinnerAdapter easyReaderAdapter = new SpinnerAdapter(getActivity(), R.layout.view_spinner, R.id.textView1, easyReaderList, spinnerTextSize);
		easyReader.setAdapter(easyReaderAdapter);
		// The boolean maps to position 1 for on and 0 for off, the inverse of the position == 1
		// test in onItemSelected.
		easyReader.setSelection(DataManager.getBooleanPreference(getActivity(), "pm.EASY_READER") ? 1 : 0);
		easyReader.post(new Runnable()
		{
			public void run()
			{
				easyReader.setOnItemSelectedListener(SubtitleOptionsFragment.this);
			}
		});

		return v;
	}

	/**
	 * Handles the reset and preview buttons; any other view id falls through the switch with no
	 * effect.
	 */
	@Override
	public void onClick(View v)
	{
		// A click delivered after the fragment has left its activity returns here, since every
		// branch needs the activity as a Context.
		if (getActivity() == null)
		{
			return;
		}

		switch (v.getId())
		{
			case R.id.reset_button:
			{
				// Defaults are written to preferences first; each setSelection below that changes
				// a spinner's position then fires onItemSelected, which stores the same value
				// again because each position chosen here encodes to the default just written,
				// e.g. size position 1 writes 0.
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_FONT", 0);
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_COLOR", 0);
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_FONT_OPACITY", 0);
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_SIZE", 0);
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_FONT_EDGE", 0);
				// Background and caption color default to 1, the second colorList entry, while
				// font color defaults to 0.
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_BACKGROUND", 1);
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_BACKGROUND_OPACITY", 0);
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_CAPTION_COLOR", 1);
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_CAPTION_OPACITY", 0);
				DataManager.setPreference(getActivity(), "pm.EASY_READER", false);
				((Spinner) getView().findViewById(R.id.font_selector)).setSelection(0);
				((Spinner) getView().findViewById(R.id.font_color_selector)).setSelection(0);
				((Spinner) getView().findViewById(R.id.font_opacity_selector)).setSelection(0);
				((Spinner) getView().findViewById(R.id.size_selector)).setSelection(1);
				((Spinner) getView().findViewById(R.id.font_edge_selector)).setSelection(0);
				((Spinner) getView().findViewById(R.id.background_color_selector)).setSelection(1);
				((Spinner) getView().findViewById(R.id.background_opacity_selector)).setSelection(0);
				((Spinner) getView().findViewById(R.id.caption_color_selector)).setSelection(1);
				((Spinner) getView().findViewById(R.id.caption_opacity_selector)).setSelection(0);
				((Spinner) getView().findViewById(R.id.easy_reader_selector)).setSelection(0);
			}
			break;

			case R.id.preview_button:
			{
				// The intent carries no extras; every choice made here has already been written to
				// preferences by onItemSelected.
				Intent i = new Intent(getActivity(), SubtitlePreviewActivity.class);
				startActivity(i);
			}
			break;
		}
	}

	/**
	 * The spinner's view id picks the preference key and the position becomes the stored value,
	 * except for the size and easy reader spinners, which are translated first.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// With no parent there is no view id to pick a preference key, so nothing is stored.
		if (parent == null)
		{
			return;
		}

		switch (parent.getId())
		{
			case R.id.font_selector:
			{
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_FONT", position);
			}
			break;

			case R.id.font_color_selector:
			{
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_COLOR", position);
			}
			break;

			case R.id.font_opacity_selector:
			{
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_FONT_OPACITY", position);
			}
			break;

			case R.id.size_selector:
			{
				// Inverse of the swap in onCreateView: position 0 (small) stores 1, position 1
				// (standard) stores 0, and position 2 (large) stores 2.
				if (position == 0)
				{
					DataManager.setPreference(getActivity(), "pm.SUBTITLE_SIZE", 1);
				}
				else if (position == 1)
				{
					DataManager.setPreference(getActivity(), "pm.SUBTITLE_SIZE", 0);
				}
				else
				{
					DataManager.setPreference(getActivity(), "pm.SUBTITLE_SIZE", position);
				}
			}
			break;

			case R.id.font_edge_selector:
			{
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_FONT_EDGE", position);
			}
			break;

			case R.id.background_color_selector:
			{
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_BACKGROUND", position);
			}
			break;

			case R.id.background_opacity_selector:
			{
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_BACKGROUND_OPACITY", position);
			}
			break;

			case R.id.caption_color_selector:
			{
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_CAPTION_COLOR", position);
			}
			break;

			case R.id.caption_opacity_selector:
			{
				DataManager.setPreference(getActivity(), "pm.SUBTITLE_CAPTION_OPACITY", position);
			}
			break;

			case R.id.easy_reader_selector:
			{
				// Stores true only for position 1, the on entry.
				DataManager.setPreference(getActivity(), "pm.EASY_READER", position == 1);
			}
			break;
		}
	}


	/**
	 * Nothing is written when a spinner loses its selection, so the last stored value stays.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}
}
