/*
 * Applies a typeface loaded from the asset path given in the view's first styleable attribute.
 * When that attribute is absent, the default font stays.
 */
package com.belritro.privilegeplus.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.belritro.privilegeplus.R;

public class CustomTextView extends AppCompatTextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomTextView, 0, 0);

		String font = null;

		try {
			font = a.getString(0);
		}
		finally {
			a.recycle();
		}

		// In edit mode (the layout preview) the default font is kept.
		if (isInEditMode( )) {
			return;
		} 
		else {
			if (font != null) {
				setTypeface(Typeface.createFromAsset(context.getAssets(), font));
			}
		}
	}
}
