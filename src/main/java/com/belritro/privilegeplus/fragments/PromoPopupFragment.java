/*
 * Shows a promotional dialog with its title taken from the arguments, a fixed call-out text and OK
 * label from StringManager, and an image requested through ImageLoader. Tapping OK or the
 * background pops the fragment manager's back stack. The foreground has a listener but no matching
 * case, so taps on it are swallowed.
 */
package com.belritro.privilegeplus.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.ImageLoader;

public class PromoPopupFragment extends DialogFragment implements View.OnClickListener
{
    public static final String PHRASE_TEXT_KEY = "pm.PHRASE_TEXT";
    public static final String TITLE_TEXT_KEY = "pm.TITLE_TEXT";
    public static final String IMAGE_URL_KEY = "pm.IMAGE_URL";
    public static final String PARENT_PRODUCT_KEY = "pm.PARENT_PRODUCT";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_promo_popup, null);
        String title = getArguments().getString(TITLE_TEXT_KEY);
        String phrase = getArguments().getString(PHRASE_TEXT_KEY);
        // A missing URL reads as null and a missing parent product as 0, and both go to the image
        // request as they are.
        String imageUrl = getArguments().getString(IMAGE_URL_KEY, null);
        long parentProduct = getArguments().getLong(PARENT_PRODUCT_KEY);

        ((TextView)view.findViewById(R.id.popup_title_text)).setText(title);
        ((TextView)view.findViewById(R.id.popup_content_text)).setText(StringManager.getString(StringManager.ID.promotional_call_out));
        ((TextView)view.findViewById(R.id.popup_positive_text)).setText(StringManager.getString(StringManager.ID.ok));
        view.findViewById(R.id.popup_positive_text).setOnClickListener(this);
        view.findViewById(R.id.popup_bg).setOnClickListener(this);
        view.findViewById(R.id.popup_fg).setOnClickListener(this);

        ImageView image = (ImageView)view.findViewById(R.id.movie_image);
        // The bitmap and tag are reset before the request is queued with the activity, the view,
        // the URL and the parent product.
        image.setImageBitmap(null);
        image.setTag(0);
        ImageLoader.queueImageRequest(getActivity(), image, null, 0, imageUrl, parentProduct);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity(), R.style.dialog_no_border);
        // The feature request must come before content is set, which DialogFragment does after
        // onCreateView, so the dialog has no title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.popup_positive_text:
            case R.id.popup_bg:
            {
                if (getActivity() == null) break;
                // Closing pops the activity's fragment back stack rather than dismissing the
                // dialog directly; with no activity attached the tap is ignored.
                getActivity().getFragmentManager().popBackStack();
                break;
            }
        }
    }
}
