/*
 * Serializable data record for one plugin value, with a converter that copies it into a
 * WidgetDataMulti.
 */
package com.selvitix.organizer;

import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.io.Serializable;

public class WidgetData implements Serializable {
    private static final long serialVersionUID = 1L;
	public long data = -1;
	public long date_end = -1;
	public byte[] icon = null;
	public String res_str = null;
    public int show_time = 1;
    public int error_code = 0;
    public String iconResourceName = null;

    /**
     * Copies the fields one by one; icon is copied as a reference, so both objects share one byte
     * array.
     */
    public WidgetDataMulti converToMulti(){
        WidgetDataMulti result = new WidgetDataMulti();
        result.data = data;
        result.date_end = date_end;
        result.error_code = error_code;
        result.res_str = res_str;
        result.show_time = show_time;
        result.icon = icon;

        result.iconResourceName = iconResourceName;

        return result;
    }
}
