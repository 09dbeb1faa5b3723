/*
 * Hands the widget framework a new MyRemoteViewsFactory per request, built from the application
 * context and that request's intent.
 */
package com.selvitix.organizer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class MyRemoteViewsService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
	    return new MyRemoteViewsFactory(this.getApplicationContext(), 
	                                    intent);		
	}
}
