package com.belritro.privilegeplus.ui;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belritro.privilegeplus.managers.StringManager;

/**
 * A TextView whose long text is trimmed with a "more" link when collapsed and
 * shown in full with a "collapse" link when expanded. Clicking the view
 * toggles between the two states.
 */
public class ExpandableTextView extends TextView implements View.OnClickListener {

  /*
   * Texts longer than this number of characters are trimmed.
   */
  private static final int DEFAULT_TRIM_LENGTH = 225;

  /*
   * The text to show when the text is trimmed.
   */
  private CharSequence mTrimmedText;

  /*
   * The default text, never trimmed.
   */
  private CharSequence mOriginalText;

  /*
   * Whether the text is currently trimmed or not.
   */
  private boolean mTrim = true;
  
  /**
   * Kept so that toggling between states reapplies the same buffer type.
   */
  private BufferType mBufferType;

  
  public ExpandableTextView(android.content.Context context, AttributeSet attrs) {
      super(context, attrs);
      setOnClickListener(this);
  }
  
  public ExpandableTextView(Context context) {
    this(context, null);
    setOnClickListener(this);
  }
  
 @Override
 public void setText(CharSequence text, BufferType type) {
	 mBufferType = type;

	 // Only text longer than 225 characters gets links, and null passes through unchanged. Both
	 // versions go through Html.fromHtml, so markup in the text itself is interpreted too.
	 if (text != null && text.length() > DEFAULT_TRIM_LENGTH) {
		 
		 // Add the "collapse" text.
		 mOriginalText = Html.fromHtml(new SpannableStringBuilder(text, 0, text.length())
		 	.append("<font color=\"#38A4FF\"><b> " + StringManager.getString(StringManager.ID.collapse)+ "</b></font>").toString());
		 
		 // Trim the storyline and add the more text.
		 mTrimmedText = Html.fromHtml(new SpannableStringBuilder(text, 0, DEFAULT_TRIM_LENGTH + 1)
		     .append("... <font color=\"#38A4FF\"><b>" + StringManager.getString(StringManager.ID.more)+ "</b></font>")
		         .toString());
	 } else {
		 // If the text is small don't trim it and don't add the 'more'
		 // and 'collapse' text.
		 mTrimmedText = text;
		 mOriginalText = text;
	 }

	 // This calls the private no-argument overload, which only applies the current state.
	 setText();
  }

  /**
   * Toggle between the trimmed and the full text whenever it is clicked.
   */
  @Override
  public void onClick(View v) {
    // The text is not rebuilt here; a toggle only switches between the two stored versions.
    mTrim = !mTrim;
    setText();
    requestFocusFromTouch();
  }

  /**
   * Set this TextView's text to the trimmed or the full text, depending on
   * the current state.
   */
  private void setText() {
    // Calls super directly, because the override would rebuild both versions from text that
    // already has its link appended.
    super.setText(getDisplayableText(), mBufferType);
  }

  private CharSequence getDisplayableText() {
    return mTrim ? mTrimmedText : mOriginalText;
  }
}
