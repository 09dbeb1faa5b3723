/*
 * List adapter that shows each theme with its name, a preview image and a highlight on the checked
 * theme. setItems replaces the list and setCheckedItemId marks one theme. getView labels paid
 * themes with their trial state from Trial unless OfficeWidgetConfiguration.advancedMode is set,
 * and the x1 flag picks which free check applies.
 */
package com.selvitix.organizer.local.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.R;
import com.selvitix.organizer.theme.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter for themes
 **/
public class ThemeAdapter extends BaseAdapter {

	private final ArrayList<Theme> mItems = new ArrayList<Theme>();
	private final LayoutInflater mInflater;
	/**
	 * Holds a theme id, which getView compares with Theme.getId().
	 */
	int mCheckedItemId = 0;

	public ThemeAdapter(Activity launcher, boolean x1) {
		mInflater = (LayoutInflater) launcher
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivity = launcher;
		isX1 = x1;
	}

	public void setCheckedItemId(int position) {
		mCheckedItemId = position;
		notifyDataSetChanged();
	}

	/**
	 * Copies the given list's elements into the adapter's own list; synchronized with getView.
	 */
	public synchronized void setItems(List<Theme> items) {
		this.mItems.clear();
		this.mItems.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public synchronized View getView(int position, View convertView,
			ViewGroup parent) {
		Theme theme = (Theme) getItem(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_element_theme,
					parent, false);
		}

		View v = mInflater.inflate(R.layout.list_element_theme, parent, false);

		TextView textView = (TextView) v.findViewById(R.id.tv_theme_name);
		textView.setText(theme.getNameResId());
		ImageView imageView = (ImageView) v.findViewById(R.id.iv_theme_preview);
		boolean isFree ;
		if (isX1){
			isFree = theme.isFreeX1();
		} else{
			isFree = theme.isFree();
		}
		if (theme.getId() == mCheckedItemId) {
			v.setBackgroundResource(R.drawable.list_selector_background_pressed);
		} else {
			v.setBackgroundResource(android.R.color.transparent);
		}
        // For a paid theme outside advanced mode, an expired trial disables the row and replaces
        // the name with an unlock prompt. Otherwise the name becomes the notice of remaining trial
        // days.
        if (!OfficeWidgetConfiguration.advancedMode && !isFree){
        	if (Trial.isTrialPeriodExpired(mActivity)){
				v.setEnabled(false);
				textView.setText(R.string.buy_extra_pack_to_unlock);
			}else {
				textView.setText(mActivity.getResources().getString(R.string.notification_trial_period, Trial.getRemainTrialPeriodInDays(mActivity)));
			}
		}
		
		imageView.setImageResource(theme.getPreviewResId());
		return v;
	}

	@Override
	public int getCount() {
		return this.mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the theme id, the same kind of value that setCheckedItemId stores.
		return this.mItems.get(position).getId();
	}


	private Activity mActivity;
	private final boolean isX1;
}
