/*
 * Shows a sample caption styled from the user's stored subtitle preferences. onCreate reads the
 * font edge and font opacity codes from DataManager and turns them into shadow, padding and alpha.
 * It then takes the typeface, text colour, size, background colour and background opacity from
 * ClosedCaptionManager. The window border colour comes from fetchOpacityColor, which combines the
 * caption window colour with its opacity code. Preferences are read only once, when the activity
 * is created.
 */
package com.belritro.privilegeplus;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;

import com.belritro.privilegeplus.managers.ClosedCaptionManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.ui.CustomTextView;

public class SubtitlePreviewActivity extends Activity {

    public SubtitlePreviewActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subtitle_preview);

        // The layout's subs_test view must be a CustomTextView whose background is a
        // GradientDrawable, because the casts below rely on both.
        CustomTextView subtitleText = (CustomTextView)findViewById(R.id.subs_test);

        // This is read only at creation, so a later change to the preference shows only in a new
        // instance of the activity.
        int fontEdgePreference = DataManager.getIntegerPreference(this, "pm.SUBTITLE_FONT_EDGE");
        // Edge codes: 0 removes padding and shadow; 1 keeps the layout's defaults; 2 and 3 add a
        // centred glow of radius 4 in white or black; 4 adds a black shadow of radius 1.5 offset 2
        // pixels right and down. Any other code leaves the view as inflated.
        switch(fontEdgePreference)
        {
            case 0:
                subtitleText.setPadding(0, 0, 0, 0);
                subtitleText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                break;
            case 1:
                break;
            case 2:
                subtitleText.setPadding(2, 2, 2, 2);
                subtitleText.setShadowLayer(4, 0, 0, Color.WHITE);
                break;
            case 3:
                subtitleText.setPadding(2, 2, 2, 2);
                subtitleText.setShadowLayer(4, 0, 0, Color.BLACK);
                break;
            case 4:
                subtitleText.setPadding(2, 2, 2, 2);
                subtitleText.setShadowLayer((float) 1.5, 2, 2, Color.BLACK);
                break;
        }

        // Code 0 is fully opaque, 1 is 75%, 2 is 25% and 3 hides the text; any other code keeps
        // the current alpha. View alpha fades the whole view, background included.
        switch(DataManager.getIntegerPreference(this, "pm.SUBTITLE_FONT_OPACITY"))
        {
            case 0:
                subtitleText.setAlpha(1.0f);
                break;
            case 1:
                subtitleText.setAlpha(0.75f);
                break;
            case 2:
                subtitleText.setAlpha(0.25f);
                break;
            case 3:
                subtitleText.setAlpha(0f);
                break;
        }

        subtitleText.setTypeface(ClosedCaptionManager.getFont(this));
        subtitleText.setTextColor(ClosedCaptionManager.getFontColor(this));
        subtitleText.setTextSize(ClosedCaptionManager.getFontSize(this));
        // Drawable alpha uses the 0 to 255 scale. The background is then recoloured and given a
        // 2-pixel border in the colour that fetchOpacityColor picks.
        subtitleText.getBackground().setAlpha(ClosedCaptionManager.getBackgroundOpacity(this));
        ((GradientDrawable) subtitleText.getBackground()).setColor(ClosedCaptionManager.getBackgroundColor(this));
        ((GradientDrawable) subtitleText.getBackground()).setStroke(2, fetchOpacityColor());
    }

    // Maps the caption window color and opacity preference to a stroke color
    private int fetchOpacityColor()
    {
        int captionWindowColor = ClosedCaptionManager.getCaptionWindowColor(this);
        int captionWindowopacity = DataManager.getIntegerPreference(this, "pm.SUBTITLE_CAPTION_OPACITY");


        // Opacity code 3 makes the border transparent whatever the colour. Otherwise exact matches
        // on eight Color constants with code 0, 1 or 2 pick the resource with suffix _100, _75 or
        // _25; for example, Color.RED with code 1 gives R.color.red_75.
        if (captionWindowopacity == 3)
            captionWindowColor = Color.TRANSPARENT;
        else if (captionWindowColor == Color.WHITE && captionWindowopacity == 0)
            captionWindowColor = getResources().getColor(R.color.white_100);
        else if (captionWindowColor == Color.WHITE && captionWindowopacity == 1)
            captionWindowColor = getResources().getColor(R.color.white_75);
        else if (captionWindowColor == Color.WHITE && captionWindowopacity == 2)
            captionWindowColor = getResources().getColor(R.color.white_25);
        else if (captionWindowColor == Color.BLACK && captionWindowopacity == 0)
            captionWindowColor = getResources().getColor(R.color.black_100);
        else if (captionWindowColor == Color.BLACK && captionWindowopacity == 1)
            captionWindowColor = getResources().getColor(R.color.black_75);
        else if (captionWindowColor == Color.BLACK && captionWindowopacity == 2)
            captionWindowColor = getResources().getColor(R.color.black_25);
        else if (captionWindowColor == Color.RED && captionWindowopacity == 0)
            captionWindowColor = getResources().getColor(R.color.red_100);
        else if (captionWindowColor == Color.RED && captionWindowopacity == 1)
            captionWindowColor = getResources().getColor(R.color.red_75);
        else if (captionWindowColor == Color.RED && captionWindowopacity == 2)
            captionWindowColor = getResources().getColor(R.color.red_25);
        else if (captionWindowColor == Color.GREEN && captionWindowopacity == 0)
            captionWindowColor = getResources().getColor(R.color.green_100);
        else if (captionWindowColor == Color.GREEN && captionWindowopacity == 1)
            captionWindowColor = getResources().getColor(R.color.green_75);
        else if (captionWindowColor == Color.GREEN && captionWindowopacity == 2)
            captionWindowColor = getResources().getColor(R.color.green_25);
        else if (captionWindowColor == Color.BLUE && captionWindowopacity == 0)
            captionWindowColor = getResources().getColor(R.color.blue_100);
        else if (captionWindowColor == Color.BLUE && captionWindowopacity == 1)
            captionWindowColor = getResources().getColor(R.color.blue_75);
        else if (captionWindowColor == Color.BLUE && captionWindowopacity == 2)
            captionWindowColor = getResources().getColor(R.color.blue_25);
        else if (captionWindowColor == Color.YELLOW && captionWindowopacity == 0)
            captionWindowColor = getResources().getColor(R.color.yellow_100);
        else if (captionWindowColor == Color.YELLOW && captionWindowopacity == 1)
            captionWindowColor = getResources().getColor(R.color.yellow_75);
        else if (captionWindowColor == Color.YELLOW && captionWindowopacity == 2)
            captionWindowColor = getResources().getColor(R.color.yellow_25);
        else if (captionWindowColor == Color.MAGENTA && captionWindowopacity == 0)
            captionWindowColor = getResources().getColor(R.color.magenta_100);
        else if (captionWindowColor == Color.MAGENTA && captionWindowopacity == 1)
            captionWindowColor = getResources().getColor(R.color.magenta_75);
        else if (captionWindowColor == Color.MAGENTA && captionWindowopacity == 2)
            captionWindowColor = getResources().getColor(R.color.magenta_25);
        else if (captionWindowColor == Color.CYAN && captionWindowopacity == 0)
            captionWindowColor = getResources().getColor(R.color.cyan_100);
        else if (captionWindowColor == Color.CYAN && captionWindowopacity == 1)
            captionWindowColor = getResources().getColor(R.color.cyan_75);
        else if (captionWindowColor == Color.CYAN && captionWindowopacity == 2)
            captionWindowColor = getResources().getColor(R.color.cyan_25);

        // A colour outside those eight constants, or a code other than 0 to 3, falls through all
        // branches, and the raw caption window colour is returned unchanged.
        return captionWindowColor;
    }
}
