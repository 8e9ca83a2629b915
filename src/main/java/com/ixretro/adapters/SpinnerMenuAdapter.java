package com.ixretro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter for a menu of actions whose first item is a hidden placeholder: it never shows
 * in the drop-down, and the closed spinner shows no text.
 */
public class SpinnerMenuAdapter extends ArrayAdapter<String> {

    private final int mResource;
    private final LayoutInflater mInflater;

    public SpinnerMenuAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        mResource = resource;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Position 0 is drawn as a zero-height, gone view so it never appears in the drop-down.
        if (position == 0) {
            TextView placeholder = new TextView(getContext());
            placeholder.setHeight(0);
            placeholder.setVisibility(View.GONE);
            return placeholder;
        }

        // A recycled placeholder has no height, so only recycled visible rows are reused.
        if (convertView == null || convertView.getVisibility() == View.GONE) {
            convertView = mInflater.inflate(mResource, parent, false);
        }
        ((TextView) convertView).setText(getItem(position));

        parent.setVerticalScrollBarEnabled(false);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner shows an empty row; its background is the menu icon.
        return mInflater.inflate(mResource, parent, false);
    }
}
