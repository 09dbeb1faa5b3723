/*
 * Behaves exactly as DynamicListView; it only gives the plugin list its own view type.
 */
package com.selvitix.organizer.local.utils.lists.draganddrop;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drag-to-reorder list of the widget's plugin tabs (configuration screen).
 */
public class PluginsDynamicListView extends DynamicListView {

	public PluginsDynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
