/*
 * Supplies the rows of a contact list, each showing a name, a phone number, either the contact
 * photo or a coloured initial, and a delete icon. Alongside the adapter's own items it keeps a map
 * from each contact to an index, which serves as the row id and as the order reported by
 * getOrderedList. Calling notifyDataSetChanged(Object) renumbers that map from the adapter's
 * current order, for example after rows are moved. The delete icon drops a contact from both the
 * map and the adapter.
 */
package com.selvitix.organizer.local.utils.lists.draganddrop;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvitix.organizer.R;
import com.selvitix.organizer.State;
import com.selvitix.organizer.plugins.contacts.ContactData;
import com.selvitix.organizer.theme.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsArrayAdapter extends ArrayAdapter<ContactData> {
	/**
	 * Id returned by getItemId for any position below zero or at or past the number of mapped
	 * contacts.
	 */
	final int INVALID_ID = -1;

	/**
	 * Values are the indexes assigned when the map was last filled, not live positions. Keys use
	 * ContactData's equals and hashCode, so equal contacts share one entry.
	 */
	HashMap<ContactData, Integer> mIdMap = new HashMap<ContactData, Integer>();

	private Context mContext;
	private int textViewResourceId;
	private Theme mTheme;

	public ContactsArrayAdapter(Context context, int textViewResourceId, List<ContactData> objects,	int appWidgetId) {
		super(context, textViewResourceId, objects);
		
		mContext = context;
		this.textViewResourceId = textViewResourceId;
		// The theme is read once for this widget id and later supplies the colours behind each
		// contact's initial.
		mTheme = State.getState(context, appWidgetId).getTheme();
		// Ids start as list positions: contacts [A, B, C] give A=0, B=1, C=2.
		for (int i = 0; i < objects.size(); ++i) {
			mIdMap.put(objects.get(i), i);
		}
	}
	
	@Override
	public long getItemId(int position) {
		// The bound comes from the map size, not getCount, so both must hold the same number of
		// items.
		if (position < 0 || //
				position >= mIdMap.size()) {
			return INVALID_ID;
		}
		ContactData item = getItem(position);
		// The result is the stored index, so a contact moved without renumbering keeps its old id.
		return mIdMap.get(item);
	}

	/**
	 * The argument is ignored. After a move to [C, A, B], renumbering gives C=0, A=1, B=2.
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
		// Only a fresh row is inflated and looked up; a recycled row reuses the holder stored in
		// its tag.
		if (convertView == null) {
			LayoutInflater vi =	(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(this.textViewResourceId, null);
			convertView.setBackgroundColor(Color.BLACK);
			vh = new ViewHolder();
			vh.nameTxtView = (TextView) convertView.findViewById(R.id.userName);
			vh.phoneTxtView = (TextView) convertView.findViewById(R.id.userPhone);
			vh.isSelectedCheckBox = (CheckBox) convertView.findViewById(R.id.isSelected);
			vh.contactPhoto = (ImageView) convertView.findViewById(R.id.contactPhoto);
			vh.contactPhotoAsText = (TextView) convertView.findViewById(R.id.contactPhotoAsText);
			vh.deleteIcon = (ImageView) convertView.findViewById(R.id.deleteContact);
			vh.separator = (TextView) convertView.findViewById(R.id.separatorForContacts);
			convertView.setTag(vh);
		} else
			vh = (ViewHolder) convertView.getTag();
		
		final ContactData p = getItem(position);
		vh.nameTxtView.setText(p.name);
		vh.phoneTxtView.setText(p.phoneNumber);
		// Visibility is reset on every bind, because a recycled row may still show an earlier
		// contact's photo or initial.
		vh.isSelectedCheckBox.setVisibility(View.GONE);
		vh.deleteIcon.setVisibility(View.VISIBLE);
		vh.separator.setVisibility(View.GONE);	
		if (p.photoUri != null) {
			vh.contactPhotoAsText.setVisibility(View.GONE);
			vh.contactPhoto.setVisibility(View.VISIBLE);
			vh.contactPhoto.setImageURI(Uri.parse(p.photoUri));
		} else {
			// Index 0 of the colour pair is the initial's background and index 1 its text colour,
			// both chosen by row position.
			int[] colors = mTheme.getContactTextViewColors(position);
			vh.contactPhotoAsText.setVisibility(View.VISIBLE);
			vh.contactPhoto.setVisibility(View.GONE);
			vh.contactPhotoAsText.setText(String.valueOf(p.name.charAt(0)));
			vh.contactPhotoAsText.setBackgroundColor(colors[0]);
			vh.contactPhotoAsText.setTextColor(colors[1]);
		}
		
		// A new listener is made on each bind so that it uses this row's current position.
		View.OnClickListener deleteListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map entry is removed first, because once the adapter drops the item,
				// getItem(position) returns the next contact.
				mIdMap.remove(ContactsArrayAdapter.this.getItem(position));
				ContactsArrayAdapter.this.remove(ContactsArrayAdapter.this.getItem(position));
				// The no-argument call keeps the other ids: deleting B from A=0, B=1, C=2 leaves
				// A=0, C=2.
				ContactsArrayAdapter.this.notifyDataSetChanged();
			}
		};
		
		vh.deleteIcon.setOnClickListener(deleteListener);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from mIdMap, so an item's id changes only when the map is renumbered.
		return true;
	}

	/**
	 * Caches a row's child views so that binding a recycled row skips findViewById.
	 */
	public static class ViewHolder {
		public ImageView contactPhoto;
		public TextView contactPhotoAsText,nameTxtView, phoneTxtView, separator;
		public CheckBox isSelectedCheckBox;
		public ImageView deleteIcon;
	}
	
	/**
	 * Entries come back ordered by ascending index, and the LinkedHashMap keeps that order when
	 * iterated.
	 */
	public HashMap<ContactData,Integer> getOrderedList() {
		return sortHashMapByValuesD(mIdMap);
	}
	
	private HashMap<ContactData, Integer> sortHashMapByValuesD(HashMap<ContactData, Integer> passedMap) {
		HashMap<ContactData, Integer> sortedMap = new LinkedHashMap<ContactData, Integer>();

		List<Integer> mapValues = new ArrayList<Integer>(passedMap.values());

		Collections.sort(mapValues);

		Iterator<Integer> valueIt = mapValues.iterator();

		while (valueIt.hasNext()){
			Integer val = valueIt.next();

			// Each value is matched back to its contact by scanning the whole map, so the work
			// grows with the square of the map size.
			ContactData key = getKeyByValue(mIdMap, val);
			sortedMap.put(key, val);
		}

		return sortedMap;
  }

	/**
	 * Returns the first key whose value equals the given one in the map's iteration order, or null
	 * if none matches. The value must not be null, because equals is called on it.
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
