/*
 * Serializes a widget's cached item list and notify count to a file in the app cache directory,
 * with one file per prefix and instance number. saveData writes the whole object with Java
 * serialization and then broadcasts a counters request to the widget provider. getData reads the
 * object back. Both methods must build the same name, cacheDir/prefix-instanceNumber.cdata, or a
 * saved file is never found.
 */
package com.selvitix.organizer.local.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.WidgetData;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class CachedData implements Serializable {
    /**
     * An explicit id keeps earlier cache files readable as long as the class stays compatible.
     */
    private static final long serialVersionUID = 1L;
    private ArrayList<WidgetData> data;
    private int numberOfNotify;
    private int version;
    /**
     * Version stamped into the empty object that getData creates when no file exists.
     */
    public static final int currentDataVersion = 1;
    private String prefix;

    public ArrayList<WidgetData> getData() {
        return data;
    }

    public void setData(ArrayList<WidgetData> data) {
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

    public CachedData(ArrayList<WidgetData> data, int numberOfNotify, String prefix, int version) {
        super();
        this.data = data;
        this.numberOfNotify = numberOfNotify;
        this.prefix = prefix;
        this.version = version;
    }

    /**
     * Returns false on any exception, in which case no broadcast is sent. The name uses the
     * object's own prefix; for example, prefix mail and instance 3 give mail-3.cdata.
     */
    public static boolean saveData(CachedData ca_data, Context context, int instanceNumber) {
        boolean op_result;
        try {
            FileOutputStream fos = new FileOutputStream(context.getCacheDir() + "/" + ca_data.prefix + "-" + instanceNumber + ".cdata");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(ca_data);
            oos.flush();
            oos.close();

            /*Notify provider*/
            Intent i = new Intent(context, OfficeWidgetProvider.class);
            i.setAction("com.selvitix.organizer.GET_COUNTERS");
            // Sent only after the stream is closed, so the provider is notified once the file is
            // fully written.
            context.sendBroadcast(i);

            op_result = true;
        } catch (Exception e) {
            op_result = false;
        }
        return op_result;
    }

    /**
     * A missing file yields a fresh empty object with this prefix. Any other failure, such as a
     * corrupt or incompatible file, shows the error as a toast and returns null, so callers must
     * handle null.
     */
    public static CachedData getData(String prefix, Context context, int instanceNumber) {
        CachedData ca_data = null;
        try {

            FileInputStream fis = new FileInputStream(context.getCacheDir() + "/" + prefix + "-" + instanceNumber + ".cdata");
            ObjectInputStream oin = new ObjectInputStream(fis);
            ca_data = (CachedData) oin.readObject();
            fis.close();
            oin.close();
        } catch (FileNotFoundException e) {
            ca_data = new CachedData(new ArrayList<WidgetData>(), 0, prefix, currentDataVersion);
        } catch (Exception e) {
            Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            ca_data = null;
        }
        return ca_data;
    }
}
