/*
 * Shows a borderless dialog with no title, built from a PopupInfo stored in the arguments under
 * "PM.serializable_extra_info". It shows a localized header, the body strings joined together, and
 * one OK button. Pressing that button pops the activity's fragment back stack. When the fragment
 * is destroyed, the dismiss listener is notified. The listener is held in a static field, so it is
 * shared by every instance, and the latest setDismissListener call is the one that gets notified.
 */
package com.belritro.privilegeplus.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.fragments.listeners.OnDismissedListener;
import com.belritro.privilegeplus.managers.StringManager;

public class DisplayPopupFragment extends DialogFragment implements View.OnClickListener
{
    private static OnDismissedListener mDismissedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View v = inflater.inflate(R.layout.dialog_info, null);

        // Callers must put a PopupInfo under this key in the arguments before the view is created.
        Bundle arguments = getArguments();

        PopupInfo info = (PopupInfo)arguments.getSerializable("PM.serializable_extra_info");

        String headerStr = StringManager.getString(info.mHeaderId);

        // Each body string is followed by one space, so two body ids that resolve to "A" and "B"
        // give "A B ".
        String bodyStr = "";
        for (int i = 0; i < info.mBodyIds.size(); i++)
            bodyStr += StringManager.getString(info.mBodyIds.get(i)) + " ";

        String positiveStr = StringManager.getString(StringManager.ID.ok);

        // Taps on the root and on the popup_fg panel reach onClick, but only the accept button id
        // acts, so these taps do nothing.
        v.setOnClickListener(this);
        v.findViewById(R.id.popup_fg).setOnClickListener(this);

        TextView text = v.findViewById(R.id.header_text);
        text.setText(headerStr);

        text = v.findViewById(R.id.body_text);
        text.setText(bodyStr);
        // LinkMovementMethod makes links inside the body text respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        text = v.findViewById(R.id.accept_button);
        text.setText(positiveStr);
        text.setOnClickListener(this);

        return v;
    }

    @Override
    public void onDestroy()
    {
        // The listener is notified on destroy rather than on the button press, so it hears about
        // the dialog going away by any route.
        if (mDismissedListener != null)
            mDismissedListener.onDismissed();

        super.onDestroy();
    }

    public void setDismissListener(OnDismissedListener listener)
    {
        mDismissedListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance)
    {
        Dialog d = new Dialog(getActivity(), R.style.dialog_no_border);

        Window w = d.getWindow();
        // A window feature must be requested before content is added, which is why it is done
        // here, while the Dialog is first built.
        w.requestFeature(Window.FEATURE_NO_TITLE);

        return d;
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.accept_button)
        {
            if (getActivity() == null)
                return;

            // The popup is closed by popping the activity's back stack rather than by calling
            // dismiss.
            getActivity().getFragmentManager().popBackStack();
        }
    }
}
