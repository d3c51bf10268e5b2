/*
 * Shows a promotional title: its poster, loaded from the item passed in the fragment arguments,
 * and a continue button that returns to the home screen. The poster is made smaller on narrow
 * displays. The loading overlay is hidden once the view is built. onBackPressed returns true on
 * every call.
 */
package com.belritro.privilegeplus.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.data.BaseItem;

public class SpecialPromoFragment extends PMFragment implements View.OnClickListener
{
    public static final String PROMO_CONTENT_KEY = "pm.PROMO_CONTENT";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_special_promo, null);
        // The arguments must hold a BaseItem under PROMO_CONTENT_KEY; its packshot thumbnail URL
        // and movie id drive the image request.
        BaseItem content = (BaseItem) getArguments().get(PROMO_CONTENT_KEY);

        ImageView poster = (ImageView) v.findViewById(R.id.poster_image);
        poster.setTag(Integer.valueOf(0));

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Shrink the poster on small screens.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) poster.getLayoutParams();
        // Narrow screens get a fixed 2:3 poster: under 500 px wide in portrait it becomes 220 x
        // 330 dp, e.g. 330 x 495 px at density 1.5; under 800 px in landscape it becomes 90 x 135
        // dp. Wider screens keep the layout's size.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (dm.widthPixels < 500)
            {
                params.width = (int) (220 * dm.density);
                params.height = (int) (330 * dm.density);
            }
        }
        else
        {
            if (dm.widthPixels < 800)
            {
                params.width = (int) (90 * dm.density);
                params.height = (int) (135 * dm.density);
            }
        }

        ImageLoader.queueImageRequest(getActivity(), poster, null, 0, content.mMainPackshot.mThumbnailUrl, content.mMovieId);

        Button continueBtn = (Button) v.findViewById(R.id.continue_button);
        continueBtn.setText(StringManager.getString(StringManager.ID.continue_on));
        v.findViewById(R.id.continue_button).setOnClickListener(this);

        ((PMMainActivity)getActivity()).hideLoadingOverlay();
        return v;
    }

    /**
     * Always returns true, whatever the screen state.
     */
    public boolean onBackPressed()
    {
        return true;
    }

    /**
     * Only the continue button is registered with this listener, so any click goes home.
     */
    @Override
    public void onClick(View v)
    {
        ((PMMainActivity)getActivity()).gotoHome();
    }
}
