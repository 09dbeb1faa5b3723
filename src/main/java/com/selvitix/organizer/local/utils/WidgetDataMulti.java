/*
 * Widget data item that adds multi-line text, an identifier and a click intent to WidgetData,
 * starts with data −1 as an empty marker and compares items by content.
 */
package com.selvitix.organizer.local.utils;

import com.selvitix.organizer.WidgetData;

import java.util.Arrays;

public class WidgetDataMulti extends WidgetData {

	private static final long serialVersionUID = 1L;
	public String[] multiline_res_str;
	public String UID;
	public SerializableIntent onClickIntent;

	public WidgetDataMulti() {
		// −1 is the value Utils.isEmptyData tests for.
		data=-1;
		date_end=-1;
		icon=null;
		res_str=null;
		show_time=1;
		error_code=0;
		multiline_res_str=null;
		UID=null;
		onClickIntent=null;
	}
	
	/**
	 * Ignores res_str, date_end and onClickIntent; arrays are compared element by element, and
	 * UIDs match when both are null or equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof WidgetDataMulti) {
			WidgetDataMulti entry = (WidgetDataMulti) o;
			if (entry.data == data 
					&& Arrays.equals(entry.multiline_res_str, multiline_res_str)
					&& Arrays.equals(entry.icon, icon)
					&& entry.show_time == show_time
					&& entry.error_code == error_code 
					&& ((entry.UID == null && UID == null) || (entry.UID != null && entry.UID.equals(UID)))) {
				return true;
			}
		}
		return false;
	}
	
}
