/*
 * Shrinks the text one pixel at a time until it fits on one line within the width left after
 * compound padding. Each fit starts again from the size recorded on the first setText. The fit is
 * redone on every setText and whenever the width changes.
 */
package com.belritro.privilegeplus.ui;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoSizingTextView extends TextView {
	
	/**
	 * Text size in pixels recorded on the first setText. Zero means no size has been recorded yet.
	 */
	private float mBaseSize;

	public AutoSizingTextView(Context context) {
		super(context);
		
	}
	public AutoSizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public AutoSizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		
		if (mBaseSize == 0f) {
			mBaseSize = getTextSize();
		}
		
		adjustTextSize();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			adjustTextSize();
		}
	}

	private void adjustTextSize() {
		
		if (getText().equals("")) {
			return;
		}
		
		
		// Resetting to the base size first lets the text grow back when shorter text replaces
		// longer text. Without it, the size could only ever shrink.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mBaseSize);
        
        TextPaint paint = this.getPaint();
        String text = getText().toString();
        int availableWidth = this.getMeasuredWidth() - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();
        // Before the first measure the width is zero, so only the reset is applied. onSizeChanged
        // redoes the fit once a width is known.
        if (availableWidth <= 0) {
            return;
        }
        int textSize = (int)this.getTextSize();
        int textWidth = (int)paint.measureText(text);

        // Shrink the text one pixel at a time until it fits the available width.
        while (textSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textWidth = (int)paint.measureText(text);

            // Example: with 200px available and text that measures 260px at 40px, the size steps
            // down to 39, 38 and so on until the text measures under 200px. The loop also stops
            // when the size reaches 0.
            if(textWidth < availableWidth) {
                break;
            } else {
                textSize--;
            }
        }

	}

}
