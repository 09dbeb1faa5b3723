/*
 * Supplies the rows of a tab list, each showing a plugin's image, name, state text and a delete
 * button. It maps every plugin to an index that serves as its row id and as the order returned by
 * getOrderedList; notifyDataSetChanged(Object) renumbers that map from the current order. Deleting
 * a plugin also removes its prefix from the list of selected prefixes given to the constructor.
 * Deleting is refused while only one tab remains.
 */
package com.selvitix.organizer.local.utils.lists.draganddrop;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitix.organizer.R;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.local.utils.data.PluginData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginsArrayAdapter extends ArrayAdapter<PluginData> {
	private static final String TAG = PluginsArrayAdapter.class.getSimpleName();
	/**
	 * Id returned by getItemId for a position outside the mapped range.
	 */
	final int INVALID_ID = -1;

	/**
	 * Maps each plugin to the index assigned when the map was last filled. These indexes are the
	 * row ids and the sort key for getOrderedList.
	 */
	private HashMap<PluginData, Integer> mIdMap = new HashMap<PluginData, Integer>();

	private Context mActivity;
	private int textViewResourceId;
	private int mAppWidgetId;
	/**
	 * The caller's own list is stored, not copied, so the prefixes removed here are missing from
	 * that list too.
	 */
	private ArrayList<String> mPluginSelectedPrefixes;

	public PluginsArrayAdapter(Context context, int textViewResourceId, List<PluginData> objects,	
			int appWidgetId, ArrayList<String> selectedPlugins) {
		super(context, textViewResourceId, objects);
		mActivity = context;
		this.textViewResourceId = textViewResourceId;
		mAppWidgetId = appWidgetId;
		mPluginSelectedPrefixes = selectedPlugins;
		// Initial ids equal list positions: plugins [X, Y] give X=0, Y=1.
		for (int i = 0; i < objects.size(); ++i) {
			mIdMap.put(objects.get(i), i);
		}
	}
	
	@Override
	public long getItemId(int position) {
		// The bound is the map size, which must match the adapter's item count.
		if (position < 0 || //
				position >= mIdMap.size()) {
			return INVALID_ID;
		}
		PluginData item = getItem(position);
		return mIdMap.get(item);
	}

	/**
	 * The argument is ignored. The map is rebuilt as 0 to getCount()-1 in the adapter's current
	 * order.
	 */
	public void notifyDataSetChanged(Object something) {
		super.notifyDataSetChanged();		
		mIdMap.clear();
		for (int i = 0; i < getCount(); ++i) {
			mIdMap.put(getItem(i), i);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Views are inflated and looked up only when no recycled row is offered; otherwise the
		// cached holder is taken from the tag.
		if (convertView == null) {
			LayoutInflater vi =	(LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(this.textViewResourceId, null);
			vh = new ViewHolder();
			vh.pluginImgView = (ImageView) convertView.findViewById(R.id.tab_spinner_image);
			vh.nameTxtView = (TextView) convertView.findViewById(R.id.tab_spinner_value);
			vh.stateStringTxtView = (TextView) convertView.findViewById(R.id.tab_spinner_value_state);
			vh.deleteImgView = (ImageView) convertView.findViewById(R.id.tab_button);
			convertView.setTag(vh);
		} else
			vh = (ViewHolder) convertView.getTag();
		
		final PluginData pluginData = getItem(position);
		vh.pluginImgView.setImageResource(pluginData.imageResource);
		vh.nameTxtView.setText(pluginData.name);
		vh.stateStringTxtView.setText(pluginData.stateString);
		
		// The listener captures this bind's position and plugin, so it is recreated on every bind.
		vh.deleteImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Count: " + PluginsArrayAdapter.this.getCount());
				// At least one tab must remain: with a single plugin the alert is shown and
				// nothing is removed.
				if (PluginsArrayAdapter.this.getCount() > 1) {
					// The prefix is located by value, so its index in the selected list need not
					// equal the row position.
					int tab_number = mPluginSelectedPrefixes.indexOf(pluginData.prefix);
					String deleted = mPluginSelectedPrefixes.remove(tab_number);
					// The map entry is removed before the adapter item, since after the adapter
					// removal getItem(position) refers to the following plugin.
					int deletedId = mIdMap.remove(PluginsArrayAdapter.this.getItem(position));
					PluginsArrayAdapter.this.remove(PluginsArrayAdapter.this.getItem(position));
					Log.d(TAG, deleted + " was deleted with id: " + deletedId);
					// The no-argument call leaves the remaining ids unchanged, so deleting X from
					// X=0, Y=1 leaves Y=1.
					PluginsArrayAdapter.this.notifyDataSetChanged();
				} else {
					Utils.showAlertDialog(mActivity, R.string.notice, R.string.you_cannot_disable_last_tab);				
				}
			}
		});

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from mIdMap and stay fixed until the map is renumbered.
		return true;
	}

	public class ViewHolder {
		ImageView pluginImgView, deleteImgView;
		TextView nameTxtView, stateStringTxtView;
	}
	
	/**
	 * Returns the mapped plugins in ascending index order, held in a LinkedHashMap so that
	 * iteration follows that order.
	 */
	public HashMap<PluginData,Integer> getOrderedList() {
		return sortHashMapByValuesD(mIdMap);
	}
	
	private HashMap<PluginData, Integer> sortHashMapByValuesD(HashMap<PluginData, Integer> passedMap) {
		HashMap<PluginData, Integer> sortedMap = new LinkedHashMap<PluginData, Integer>();

		List<Integer> mapValues = new ArrayList<Integer>(passedMap.values());

		Collections.sort(mapValues);

		Iterator<Integer> valueIt = mapValues.iterator();

		while (valueIt.hasNext()){
			Integer val = valueIt.next();

			// Each value is looked up by a full scan of mIdMap.
			PluginData key = getKeyByValue(mIdMap, val);
			sortedMap.put(key, val);
		}

		return sortedMap;
  }

	/**
	 * Returns the first key in iteration order whose value equals the given non-null value, or
	 * null when there is none.
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
  	for (Map.Entry<T, E> entry : map.entrySet()) {
  		if (value.equals(entry.getValue())) {
  			return entry.getKey();
    	}
  	}
  	
  	return null;
	}

}
