/*
 * Shows a list of strings in a spinner, building the closed view from R.layout.view_spinner and
 * optionally forcing its text size in pixels. All constructors forward to ArrayAdapter, but only
 * the five-argument one sets the text size; with any other, the size stays 0 and the layout's own
 * size is kept.
 */
package com.belritro.privilegeplus.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belritro.privilegeplus.R;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter {

    /**
     * Text size in raw pixels. A value of 0 or less leaves the size from the layout untouched.
     */
    private float mTextSize;

    public SpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    public SpinnerAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public SpinnerAdapter(Context context, int resource, int textViewResourceId, List objects, float textSize) {
        super(context, resource, textViewResourceId, objects);
        mTextSize = textSize;
    }

    public SpinnerAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    public SpinnerAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
    }

    public SpinnerAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Inflates view_spinner when no view is recycled, whatever layout was passed to the
     * constructor. Each item must be a String or the cast throws ClassCastException. Drop-down
     * rows are not built here, so ArrayAdapter still makes them from the constructor's resource.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.view_spinner, null);
        }

        TextView textView = (TextView) view.findViewById(R.id.textView1);

        String item = (String) getItem(position);
        textView.setText(item);
        if (mTextSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }

        return view;
    }

}
