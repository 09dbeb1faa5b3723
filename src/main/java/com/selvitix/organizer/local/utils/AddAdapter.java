/*
 * Backs a chooser spinner with rows built from ListItem entries that the caller adds straight into
 * mItems; getView shows each entry as one inflated TextView with its label and a left icon.
 * selected_app is the value type the caller keeps in a parallel list, so a saved package and
 * activity pair can be matched back to a row.
 */
package com.selvitix.organizer.local.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvitix.organizer.R;

import java.util.ArrayList;

/**
 * Spinner adapter for the application choosers of the plugin settings screens: each row is a
 * TextView (R.layout.add_list_item) with the item's text and its icon as left drawable.
 */
public class AddAdapter extends BaseAdapter {
    /**
     * Filled and read directly by callers; the index in this list is the spinner position.
     */
    public ArrayList<ListItem> mItems = new ArrayList<ListItem>();

    private final LayoutInflater mInflater;

    public static class ListItem {
        public final CharSequence text;
        public final Drawable image;
        /**
         * A number chosen by the caller; the e-mail settings screen stores the row index here, 0
         * for the automatic entry.
         */
        public final int actionTag;

        public ListItem(Resources res, CharSequence textResource, Drawable imageResource, int actionTag) {
            text = textResource;
            image = imageResource;
            this.actionTag = actionTag;
        }
    }

    /**
     * An application activity offered in a chooser; equal when package and activity are equal,
     * so a saved choice can be found with contains/indexOf.
     */
    public static class selected_app {
        public String PackageName;
        public String ActivityName;

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof selected_app))
                return false;
            selected_app other = (selected_app) o;
            return same(PackageName, other.PackageName) && same(ActivityName, other.ActivityName);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal apps hash alike; a null field
            // counts as 0.
            return 31 * (PackageName == null ? 0 : PackageName.hashCode())
                    + (ActivityName == null ? 0 : ActivityName.hashCode());
        }

        private static boolean same(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    public AddAdapter(Activity Launcher) {
        mInflater = (LayoutInflater) Launcher.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = (ListItem) getItem(position);
        TextView textView;
        // A recycled row is reused as is, which relies on the root of add_list_item being a
        // TextView.
        if (convertView == null) {
            textView = (TextView) mInflater.inflate(R.layout.add_list_item, parent, false);
        } else {
            textView = (TextView) convertView;
        }

        // The row carries its item, so a click handler can get it back from the view.
        textView.setTag(item);
        textView.setText(item.text);
        textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
        return textView;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Ids are positions, not stable per item.
     */
    public long getItemId(int position) {
        return position;
    }
}
