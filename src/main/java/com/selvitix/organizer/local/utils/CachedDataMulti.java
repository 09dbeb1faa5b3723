/*
 * Serializes the multiline widget item list and notify count to the app cache directory, with one
 * file per prefix and instance number, named prefix-instanceNumber_multiline.cdata. saveData and
 * getData are synchronized on the class, so a read never overlaps a write made through these
 * methods on another thread. deleteData removes the file.
 */
package com.selvitix.organizer.local.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class CachedDataMulti implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<WidgetDataMulti> data;
    private int numberOfNotify;
    private int version;
    public static final int currentDataVersion = 3;
    @SuppressWarnings("unused")
    private static final String TAG = CachedDataMulti.class.getSimpleName();
    /**
     * Package-private. saveData builds the file name from this field, so it must match the prefix
     * later passed to getData and deleteData.
     */
    String prefix;

    public List<WidgetDataMulti> getData() {
        return data;
    }

    public void setData(List<WidgetDataMulti> data) {
        this.data = data;
    }

    public int getNumberOfNotify() {
        return numberOfNotify;
    }

    public void setNumberOfNotify(int numberOfNotify) {
        this.numberOfNotify = numberOfNotify;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public CachedDataMulti(List<WidgetDataMulti> data, int numberOfNotify, String prefix, int version) {
        super();
        this.data = data;
        this.numberOfNotify = numberOfNotify;
        this.prefix = prefix;
        this.version = version;
    }

    /**
     * Writes the whole object over any earlier file with the same name and returns false on any
     * exception.
     */
    public static synchronized boolean saveData(CachedDataMulti ca_data, Context context, int instanceNumber) {
        boolean op_result;
        try {
            FileOutputStream fos = new FileOutputStream(context.getCacheDir().getAbsolutePath() + "/" + ca_data.prefix + "-" + instanceNumber + "_multiline.cdata");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(ca_data);
            oos.flush();
            oos.close();
            op_result = true;
        } catch (Exception e) {
            op_result = false;
        }
        return op_result;
    }

    /**
     * Returns null when the file is missing, unreadable or of another class. It also returns null
     * when memory runs out while deserializing; that case is caught separately and only its stack
     * trace is printed.
     */
    public static synchronized CachedDataMulti getData(String prefix, Context context, int instanceNumber) {
        CachedDataMulti ca_data=null;
        try {

            FileInputStream fis = new FileInputStream(context.getCacheDir().getAbsolutePath() + "/" + prefix + "-" + instanceNumber + "_multiline.cdata");
            ObjectInputStream oin = new ObjectInputStream(fis);
            ca_data = (CachedDataMulti) oin.readObject();
            fis.close();
            oin.close();
        } catch (OutOfMemoryError ex){
            ex.printStackTrace();

        } catch (Exception e) {
        }

        return ca_data;
    }

    /**
     * Returns true only when a file existed and was deleted. It returns false when no file existed
     * or the deletion failed.
     */
    public static boolean deleteData(String prefix, Context context, int instanceNumber) {
        File cachedFile = new File(context.getCacheDir() + "/" + prefix + "-" + instanceNumber + "_multiline.cdata");

        if (cachedFile.exists()) {
            return cachedFile.delete();
        }
        return false;
    }
}
