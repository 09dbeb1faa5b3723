/*
 * Saves a list of multi-line widget entries, a notification count and a prefix to one file per
 * prefix in the app's cache directory, using Java serialization. saveData writes the whole object,
 * getData reads it back by prefix, and remote deletes the file. All three build the same path,
 * cacheDir/prefix_multiline.cdata, so the prefix given to getData or remote must match the one
 * stored in the saved object.
 */
package com.selvitix.organizer.plugins.linkedin;

import android.content.Context;

import com.selvitix.organizer.local.utils.WidgetDataMulti;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class CachedDataMulti implements Serializable {

    /**
     * A file written with a different class shape fails in readObject, and getData then returns
     * null.
     */
    private static final long serialVersionUID = 2L;
    private ArrayList<WidgetDataMulti> data;

    public ArrayList<WidgetDataMulti> getData() {
	return data;
    }

    public void setData(ArrayList<WidgetDataMulti> data) {
	this.data = data;
    }

    public int getNumberOfNotify() {
	return numberOfNotify;
    }

    public void setNumberOfNotify(int numberOfNotify) {
	this.numberOfNotify = numberOfNotify;
    }

    public String setPrefix() {
	return prefix;
    }

    public void setPrefix(String prefix) {
	this.prefix = prefix;
    }

    private int numberOfNotify;
    private String prefix;

    public final static int currentDataVersion = 2;

    public CachedDataMulti(ArrayList<WidgetDataMulti> data, int numberOfNotify, String prefix) {
	this.data = data;
	this.numberOfNotify = numberOfNotify;
	this.prefix = prefix;
    }

    /**
     * Returns false after printing any exception. A null list is replaced by an empty one before
     * writing, so a later getData never gets a null list from this method.
     */
    public static boolean saveData(CachedDataMulti cachedData, Context context) {
	boolean result = true;
	try {
	    FileOutputStream fos = new FileOutputStream(context.getCacheDir() + "/" + cachedData.prefix + "_multiline.cdata");
	    ObjectOutputStream oos = new ObjectOutputStream(fos);
	    if (cachedData.getData() == null)
		cachedData.setData(new ArrayList<WidgetDataMulti>());
	    oos.writeObject(cachedData);
	    oos.flush();
	    oos.close();
	} catch (Exception e) {
	    e.printStackTrace();
	    result = false;
	}
	return result;
    }

    public static CachedDataMulti getData(String prefix, Context context) {
	CachedDataMulti result = null;
	try {
	    FileInputStream fis = new FileInputStream(context.getCacheDir() + "/" + prefix + "_multiline.cdata");
	    ObjectInputStream oin = new ObjectInputStream(fis);

	    result = (CachedDataMulti) oin.readObject();
	    fis.close();
	    oin.close();
	} catch (FileNotFoundException e) {
	    // A missing file is not an error: it yields an empty list, a count of 0 and the requested
	    // prefix.
	    result = new CachedDataMulti(new ArrayList<WidgetDataMulti>(), 0, prefix);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return result;
    }

    public static void remote(String prefix, Context context) {
	File f = new File(context.getCacheDir() + "/" + prefix + "_multiline.cdata");
	if (f.exists())
	    f.delete();
    }

}
