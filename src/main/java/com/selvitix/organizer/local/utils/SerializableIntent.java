/*
 * Holds the parts of an intent as plain strings and a map so it can go through Java serialization:
 * a target component, an action, a data URI and string extras. The component is kept as separate
 * package and class names and rebuilt on demand by getComponentName.
 */
package com.selvitix.organizer.local.utils;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SerializableIntent implements Serializable  {

	private static final long serialVersionUID = 1L;
	private String mClassName;
	private String mPackage;
	private String mAction;
	private String mData;
	
    private Map<String, String> mStringExtras = new HashMap<String, String>();

	public SerializableIntent(ComponentName cn) {
		super();
		mClassName = cn.getClassName();
		mPackage = cn.getPackageName();
	}

	public SerializableIntent(Context packageContext, Class<?> cls) {
		ComponentName cn = new ComponentName(packageContext, cls);
		mClassName = cn.getClassName();
		mPackage = cn.getPackageName();
	}

	public SerializableIntent(String action) {
		mAction = action;
	}

	public SerializableIntent(String action, Uri data) {
		mAction = action;
		// The Uri is stored in its string form, so a null data argument throws here.
		mData = data.toString();
	}

	public String getAction() {
		return mAction;
	}

	public void setAction(String action) {
		mAction = action;
	}

	public String getData() {
		return mData;
	}

	public void setData(Uri data) {
		mData = data.toString();
	}
	public void putExtra (String name, String extra){
		 mStringExtras.put(name, extra);
	}
	/**
	 * Returns the live map, so changes the caller makes show up in this object.
	 */
	public Map<String, String> getExtras(){
		return mStringExtras;
	}
	public void setComponentName (ComponentName cn){
		mClassName = cn.getClassName();
		mPackage = cn.getPackageName();
	}
	
	public ComponentName getComponentName(){
		ComponentName name = null;
		try{
			// If the package or class was never set, as with the action-only constructors,
			// building fails and null is returned.
			name = new ComponentName(mPackage, mClassName);
		}catch (Exception e){}
		return name;
	}
}
