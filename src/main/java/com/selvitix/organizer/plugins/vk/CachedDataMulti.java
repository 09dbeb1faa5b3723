/*
 * Serializable cache entry holding a list of multi-line widget rows, a notification count and a
 * prefix that also names its file. saveData writes the whole object with Java serialization to
 * "<cacheDir>/<prefix>_multiline.cdata". getData reads that same file back, and remote deletes it,
 * so all three must build the path from the same prefix. A missing file reads as an empty entry
 * with zero notifications, while any other read failure yields null, which callers must check for.
 */
package com.selvitix.organizer.plugins.vk;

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
    public static final int currentDataVersion = 2;
    /**
     * Changing this value makes files written under the old value fail to deserialize, which
     * getData reports as null.
     */
    private static final long serialVersionUID = 2L;
    private ArrayList<WidgetDataMulti> data;
    private int numberOfNotify;
    /**
     * Besides being stored, the prefix picks the file name, so two entries with the same prefix
     * overwrite each other on save.
     */
    private String prefix;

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

    /**
     * Returns the stored prefix; the one-argument overload below sets it.
     */
    public String setPrefix() {
        return prefix;
    }

    public void setPrefix(String numberOfNotify) {
        this.prefix = numberOfNotify;
    }

    public CachedDataMulti(ArrayList<WidgetDataMulti> data, int numberOfNotify, String prefix) {
        super();
        this.data = data;
        this.numberOfNotify = numberOfNotify;
        this.prefix = prefix;
    }

    public static boolean saveData(CachedDataMulti cachedData, Context context) {
        boolean result;
        try {

            // Example: prefix "wall" writes to "<cacheDir>/wall_multiline.cdata", the same path
            // getData and remote build.
            FileOutputStream fos = new FileOutputStream(context.getCacheDir() + "/"
                    + cachedData.prefix + "_multiline.cdata");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // A null list is replaced before writing so the file always holds a non-null list.
            if (cachedData.getData() == null)
                cachedData.setData(new ArrayList<WidgetDataMulti>());
            oos.writeObject(cachedData);
            oos.flush();
            oos.close();
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public static CachedDataMulti getData(String prefix, Context context) {
        CachedDataMulti result;
        try {
            FileInputStream fis = new FileInputStream(context.getCacheDir() + "/" + prefix
                    + "_multiline" + ".cdata");
            ObjectInputStream oin = new ObjectInputStream(fis);
            // The cast expects a CachedDataMulti; any other stored type throws, and the general
            // catch below turns that into null.
            result = (CachedDataMulti) oin.readObject();
            fis.close();
            oin.close();
        } catch (FileNotFoundException e) {
            // No file yet (never saved, or removed) counts as an empty entry rather than an error,
            // so callers see zero notifications.
            result = new CachedDataMulti(new ArrayList<WidgetDataMulti>(), 0, prefix);
        } catch (Exception e) {
            e.printStackTrace();
            // Corrupt or incompatible files end here and yield null.
            result = null;
        }
        return result;
    }

    public static void remote(String prefix, Context context) {
        // Builds the same path as saveData and getData; an absent file is left alone.
        File file = new File(context.getCacheDir() + "/" + prefix + "_multiline" + ".cdata");
        if (file.exists()) {
            file.delete();
        }
    }

}
