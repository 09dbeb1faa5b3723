/*
 * Loads, creates, saves and deletes the per-widget settings of the organizer widget, keyed by
 * appWidgetId, mostly in the "OfficeWidgetPrefsTest" preferences file. getState is the entry
 * point: with no stored tab count it writes a default tab set and plugin defaults, otherwise it
 * reads the saved tabs and drops any whose plugin prefix is no longer listed in
 * R.array.plugins_prefixes. storeState writes the in-memory fields back, storeWidgetSize writes
 * only the size keys, and deleteStateForId removes a widget's keys and asks each tab's plugin to
 * delete its data. Tab entries are stored one key per index, so the stored TABCOUNT decides how
 * many keys are read or removed.
 */
package com.selvitix.organizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.selvitix.organizer.local.utils.GlobalPreferenceUpdater;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.plugins.calendar.ConfigActivityCalendar;
import com.selvitix.organizer.plugins.contacts.ContactsListInflater;
import com.selvitix.organizer.plugins.weatherandclock.SOWClockPlugin;
import com.selvitix.organizer.theme.Theme;

import java.util.ArrayList;

/**
 * Holds one widget's settings; instances come from getState and are written back through
 * storeState.
 */
public class State {
    /**
     * Grid cell counts used by getState when the SizeVertical or SizeHorizontal key is missing.
     */
    public static final int SIZE_VERTICAL_DEFAULT = 3;
    public static final int SIZE_HORIZONTAL_DEFAULT = 4;
    /**
     * Same numeric IDs as ButtonsPosition, which is what is stored under BUTTONPOSITION.
     */
    @Deprecated
    public static final int BUTTONS_POS_BOTTOM = 0;
    @Deprecated
    public static final int BUTTONS_POS_RIGHT = 1;
    @Deprecated
    public static final int BUTTONS_POS_LEFT = 2;
    private static final String TAG = State.class.getSimpleName();

    /**
     * Overwritten by getState from the stored ID; BOTTOM only applies to an instance built some
     * other way.
     */
    private ButtonsPosition buttonsPos = ButtonsPosition.BOTTOM;

    /**
     * Cell counts, persisted under SizeVertical-<id> and SizeHorizontal-<id>.
     */
    int cellsHorizontal;
    int cellsVerticval;

    /**
     * Theme ID, resolved to an object through Theme.getInstance in getTheme.
     */
    public int theme;
    /**
     * Stored under the single key "LANGUAGE", so every widget shares one value.
     */
    int language;

    /**
     * Each entry has the form "prefix#id", for example "calendar#0"; the order is the tab order.
     */
    public String[] showTabs;

    // text size
    int text_size;

    /**
     * The getID value of a constant is what storeState persists and getPositionById maps back.
     */
    public enum ButtonsPosition{
        BOTTOM {
            @Override
            public int getID(){
                return 0;
            }
        },
        RIGHT {
            @Override
            public int getID(){
                return 1;
            }
        },
        LEFT {
            @Override
            public int getID(){
                return 2;
            }
        };

        public abstract int getID();
        /**
         * Linear search over the constants: 1 gives RIGHT, and an unknown ID such as 7 falls back
         * to BOTTOM.
         */
        public static ButtonsPosition getPositionById(int id){
            ButtonsPosition[] positions = ButtonsPosition.values();
            for(ButtonsPosition position : positions){
                if(position.getID() == id)
                    return position;
            }
            return BOTTOM;
        }
    }

    // multiline checkbox
    public int multiline;

    /**
     * Index into showTabs; getState clamps it to the last tab.
     */
    @Deprecated
    public int widgetViewMode;
    /**
     * Per-tab notification counts, indexed like showTabs and sized by setTabCount.
     */
    private int[] notifiesTab;
    private boolean isWeatherEnabled;
    /**
     * Sizes persisted under the PixelSize keys; getState defaults them to 240 vertical and 400
     * horizontal.
     */
    private int sizeVertical;
    private int sizeHorizontal;
    private int tabCount;

    /**
     * Always returns a populated State, writing default preferences the first time a widget ID is
     * seen.
     */
    public static State getState(Context context, int appWidgetId) {
        GlobalPreferenceUpdater.checkOldConfig(context, appWidgetId);
        OfficeWidgetProvider.isAppWidgetId_x1Widget(appWidgetId, context);

        State current_state = new State();
        SharedPreferences settings = context.getSharedPreferences(
                "OfficeWidgetPrefsTest", Context.MODE_PRIVATE);

        // setTabCount also allocates notifiesTab to this length, so the loop further down can
        // index it.
        current_state.setTabCount(settings.getInt(String.format("TABCOUNT-%d",
                appWidgetId), 0));
        // generating init data
        if (current_state.getTabCount() == 0) { // settings is empty
            if (OfficeWidgetProvider.isAppWidgetId_x1Widget(appWidgetId, context)) { // init for trial
                current_state.showTabs = new String[] { "callsInt#0", "smsInt#0", "calendar#0", };
                current_state.isWeatherEnabled = false;
            } else { // init for full version
                // Only API levels above HONEYCOMB get the contacts tab, together with a contacts
                // list generated for this widget.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    current_state.showTabs = new String[] { "clock#0", "callsInt#0", "smsInt#0",
                            "calendar#0", "contacts#0", };
                    ContactsListInflater.generate(context, appWidgetId);
                } else {
                    current_state.showTabs = new String[] { "clock#0", "callsInt#0", "smsInt#0",
                            "calendar#0", };
                }
                current_state.isWeatherEnabled = true;
            }
            // initial widget view mode
            current_state.widgetViewMode = 0;
            // Reallocating through setTabCount gives a zeroed notification array matching the
            // default tabs.
            current_state.setTabCount(current_state.showTabs.length);

            // apply transaction for tabs and widgetViewMode
            SharedPreferences storage = context.getSharedPreferences(
                    "OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
            SharedPreferences.Editor tabs_editor = storage.edit();
            tabs_editor.putInt(
                    String.format("TABCOUNT-%d", appWidgetId), current_state.tabCount);
            tabs_editor.putInt(String.format("UpdateWMode-%d", appWidgetId),
                    current_state.widgetViewMode);
            // Tab keys carry the index as a prefix, so widget 7 gets "0SHOWTABPOSITION-7",
            // "1SHOWTABPOSITION-7" and so on.
            for (int i = 0; i < current_state.showTabs.length; i++) {
                tabs_editor.putString(i
                        + String.format("SHOWTABPOSITION-%d", appWidgetId),
                        current_state.showTabs[i]);
            }
            // commit writes synchronously, so the later read of the same file in this method
            // already sees the defaults.
            tabs_editor.commit();

            // set default update interval
            context.getSharedPreferences("CallIntPlugin", Context.MODE_PRIVATE)
                    .edit().putInt(String.format("OWP-Phone-Interval-%d", appWidgetId),15).commit();
            context.getSharedPreferences("SmsIntPlugin", Context.MODE_PRIVATE)
                    .edit().putInt(String.format("OWP-Sms-Interval-%d", appWidgetId),15).commit();
            context.getSharedPreferences("CalendarPlugin", Context.MODE_PRIVATE)
                    .edit().putInt(String.format("OWP-Calendar-Interval-%d", appWidgetId),15).commit();

            /**
             * Set default calendar selected
             */
            ConfigActivityCalendar.setDefaultCalendarSelected(context, appWidgetId);

            // multiline is checked by default
            current_state.multiline = 1;
        } else {
            String[] prefixes = context.getResources().getStringArray(
                    R.array.plugins_prefixes);// Plugin prefixes array
            current_state.widgetViewMode = settings.getInt(String.format(
                    "UpdateWMode-%d", appWidgetId), 0);
            String tmpStr;
            ArrayList<String> tmpTabsList = new ArrayList<String>();
            // if some tabs key was set but plugin was uninstalled then it is
            // removed from the array
            for (int i = 0; i < current_state.tabCount; i++) {
                // A missing key reads as "", which is kept only if its prefix happens to be
                // listed.
                tmpStr = settings.getString(i
                                + String.format("SHOWTABPOSITION-%d", appWidgetId),
                        "");
                // Keeps a tab only when its plugin prefix appears in the resource list.
                if (Utils.indexOf(prefixes, Utils.getPluginPrefix(tmpStr)) != -1) {
                    String[] splitStr = tmpStr.split("#", 2);
                    // Entries without an ID get one appended, for example "calendar" becomes
                    // "calendar#0".
                    if (splitStr.length < 2) {
                        tmpStr += "#0";
                    }
                    tmpTabsList.add(tmpStr);
                    // The count is read and stored under the original index i, which always fits
                    // because notifiesTab has the stored TABCOUNT length.
                    int notifycount = settings.getInt(
                            i + String.format("-CountOfNotifiesForTabs-%d", appWidgetId), 0);
                    current_state.setNotifiesForTab(i, notifycount);
                }
            }
            current_state.showTabs = tmpTabsList
                    .toArray(new String[tmpTabsList.size()]);
            // A mismatch means at least one tab was dropped, so the shortened list and count are
            // saved; reads stop at TABCOUNT, so keys past it are ignored later.
            if (current_state.tabCount != current_state.showTabs.length) {
                // tabs were removed, so reset the view mode
                current_state.widgetViewMode = 0;

                // Assigned directly rather than through setTabCount, so notifiesTab keeps its
                // original length and counts.
                current_state.tabCount = current_state.showTabs.length;
                // apply transaction for tabs and widgetViewMode
                SharedPreferences storage = context.getSharedPreferences(
                        "OfficeWidgetPrefsTest", Context.MODE_PRIVATE);
                SharedPreferences.Editor tabs_editor = storage.edit();
                tabs_editor.putInt(
                        String.format("TABCOUNT-%d", appWidgetId), current_state.tabCount);
                tabs_editor.putInt(String.format("UpdateWMode-%d", appWidgetId),
                        current_state.widgetViewMode);
                for (int i = 0; i < current_state.showTabs.length; i++) {
                    tabs_editor.putString(i
                                    + String.format("SHOWTABPOSITION-%d", appWidgetId),
                            current_state.showTabs[i]);
                }
                tabs_editor.commit();
            }
        }
        current_state.language = settings.getInt("LANGUAGE", 0);
        // An unknown stored ID maps to BOTTOM.
        current_state.buttonsPos = ButtonsPosition.getPositionById(settings.getInt(String.format("BUTTONPOSITION-%d", appWidgetId), 0));
        current_state.theme = settings.getInt(String.format("THEME-%d", appWidgetId), Utils.getDefaultThemeForTrial(context));
        current_state.text_size = settings.getInt(String.format(
                "TEXTSIZE-%d", appWidgetId), 0);
        // Defaults to 1 when the key is absent, which includes a widget that was just initialized.
        current_state.multiline = settings.getInt(String.format("MULTILINE-%d", appWidgetId), 1);
        current_state.cellsVerticval = settings.getInt(String.format("SizeVertical-%d", appWidgetId), SIZE_VERTICAL_DEFAULT);
        current_state.cellsHorizontal = settings.getInt(String.format("SizeHorizontal-%d", appWidgetId), SIZE_HORIZONTAL_DEFAULT);
        current_state.sizeVertical = settings.getInt(String.format("PixelSizeVertical-%d", appWidgetId), 240);
        current_state.sizeHorizontal = settings.getInt(String.format("PixelSizeHorizontal-%d", appWidgetId), 400);
        settings = context.getSharedPreferences("ClockPlugin", Context.MODE_PRIVATE);
        // Read for every widget in both branches, so this value is the one returned, defaulting to
        // true.
        current_state.isWeatherEnabled = settings.getBoolean(String.format("OWP-WeatherEnabled-%d", appWidgetId), true);

        // Keeps the view mode on an existing tab: with 3 tabs a stored 5 becomes 2, and with no
        // tabs left it becomes -1.
        if(current_state.widgetViewMode >= current_state.showTabs.length)
            current_state.widgetViewMode = current_state.showTabs.length - 1;
        return current_state;
    }

    /**
     * Writes only the cell and pixel sizes, leaving the tab and theme keys untouched.
     */
    public void storeWidgetSize(Context context, int appWidgetId){
        context.getSharedPreferences("OfficeWidgetPrefsTest", Context.MODE_PRIVATE).edit().
                putInt(String.format("SizeVertical-%d", appWidgetId), cellsVerticval).
                putInt(String.format("SizeHorizontal-%d", appWidgetId), cellsHorizontal).
                putInt(String.format("PixelSizeHorizontal-%d", appWidgetId), sizeHorizontal).
                putInt(String.format("PixelSizeVertical-%d", appWidgetId), sizeVertical).commit();
    }

    /**
     * Persists every field except the weather flag, using the same keys getState reads.
     */
    public static void storeState(Context context, int appWidgetId, State state){
        // tabCount follows showTabs without reallocating notifiesTab; tabs past its length save a
        // count of 0 through getNotifiesOfTab.
        state.tabCount = state.showTabs.length;   //make tabCount is equal to amount of opened tabs.
        SharedPreferences storage = context.getSharedPreferences("OfficeWidgetPrefsTest",Context.MODE_PRIVATE);
        SharedPreferences.Editor transaction = storage.edit();
        transaction.putInt(String.format("UpdateWMode-%d",appWidgetId),state.widgetViewMode);
        transaction.putInt("LANGUAGE",state.language);
        transaction.putInt(String.format("BUTTONPOSITION-%d", appWidgetId), state.buttonsPos.getID());
        transaction.putInt(String.format("THEME-%d",appWidgetId),state.theme);
        transaction.putInt(String.format("TEXTSIZE-%d",appWidgetId),state.text_size);
        transaction.putInt(String.format("TABCOUNT-%d",appWidgetId),state.tabCount);
        transaction.putInt(String.format("MULTILINE-%d",appWidgetId),state.multiline);
        transaction.putInt(String.format("SizeVertical-%d", appWidgetId), state.cellsVerticval);
        transaction.putInt(String.format("SizeHorizontal-%d", appWidgetId), state.cellsHorizontal);
        transaction.putInt(String.format("PixelSizeVertical-%d", appWidgetId), state.sizeVertical);
        transaction.putInt(String.format("PixelSizeHorizontal-%d", appWidgetId), state.sizeHorizontal);
        for (int i = 0; i < state.tabCount; i++) {
            transaction.putString(i+String.format("SHOWTABPOSITION-%d",
                    appWidgetId), state.showTabs[i]);
            transaction.putInt(i + String.format("-CountOfNotifiesForTabs-%d", appWidgetId), state.getNotifiesOfTab(i));
        }
        transaction.putInt(String.format("UpdateWMode-%d",appWidgetId), state.widgetViewMode);

        transaction.commit();
    }

    /**
     * Removes the widget's keys from "OfficeWidgetPrefsTest" and asks each tab's plugin to clear
     * its own data; the shared LANGUAGE key is kept.
     */
    public static void deleteStateForId(Context context, int appWidgetId){
        PluginWorker worker = null;
        SharedPreferences storage = context.getSharedPreferences("OfficeWidgetPrefsTest",Context.MODE_PRIVATE);
        // The stored count decides how many indexed tab keys are visited.
        int size = storage.getInt(String.format("TABCOUNT-%d",appWidgetId),0);
        SharedPreferences.Editor transaction = context.getSharedPreferences("OfficeWidgetPrefsTest",Context.MODE_PRIVATE).edit();
        transaction.remove(String.format("UpdateWMode-%d",appWidgetId));
        transaction.remove(String.format("BUTTONPOSITION-%d", appWidgetId));
        transaction.remove(String.format("THEME-%d",appWidgetId));
        transaction.remove(String.format("TEXTSIZE-%d",appWidgetId));
        transaction.remove(String.format("TABCOUNT-%d",appWidgetId));
        transaction.remove(String.format("MULTILINE-%d",appWidgetId));
        transaction.remove(String.format("SizeVertical-%d", appWidgetId));
        transaction.remove(String.format("SizeHorizontal-%d", appWidgetId));
        transaction.remove(String.format("PixelSizeVertical-%d", appWidgetId));
        transaction.remove(String.format("PixelSizeHorizontal-%d", appWidgetId));
        for (int i = 0; i < size; i++) {
            String tmpStr = storage.getString(i+String.format("SHOWTABPOSITION-%d",
                    appWidgetId), null);
            if (tmpStr!=null) {
                worker = null;
                // With no "#" the array has one element, so reading s[1] throws, the catch absorbs
                // it and pluginID stays 0.
                String[] s = tmpStr.split("#", 2);
                String pluginPrefix = s[0];
                int pluginID = 0;

                try {
                    pluginID = Integer.parseInt(s[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any entry containing "clock" goes to the clock singleton, which is not fetched
                // through Utils.getPluginWorker.
                if(tmpStr.contains("clock")){
                    SOWClockPlugin.getInstance().deleteData(context,appWidgetId);
                }else{
                    worker = Utils.getPluginWorker(context, appWidgetId, pluginPrefix, pluginID);

                }
                // getPluginWorker may return null for an unknown prefix, and then only the key is
                // removed.
                if(worker!=null){
                    worker.deleteData(context,appWidgetId);
                }
                transaction.remove(i+String.format("SHOWTABPOSITION-%d",appWidgetId));
            }
        }
        // All removals are applied together here; before this nothing is deleted.
        transaction.commit();
    }

    public int getWidgetViewMode() {
        return widgetViewMode;
    }

    public int getLanguage() {
        return language;
    }

    public ButtonsPosition getButttonsPosition(){
        return buttonsPos;
    }

    /**
     * Resolves the stored theme ID to a Theme object on every call.
     */
    public Theme getTheme() {
        return Theme.getInstance(theme);
    }

    public int getText_size() {
        return text_size;
    }

    public String[] getShowTabs(){
        return showTabs;
    }

    public int getMultiline(){
        return multiline;
    }

    public int getCellsVerticval(){
        return cellsVerticval;
    }

    public int getCellsHorizontal(){
        return cellsHorizontal;
    }
    public void setSizeHorizontal(int size){
        sizeHorizontal = size;
    }
    public void setSizeVertical(int size){
        sizeVertical = size;
    }

    public int getSizeHorizontal(){
        return sizeHorizontal;
    }

    public int getSizeVertical(){
        return sizeVertical;
    }

    public boolean isWeatherEnabled() {
        return isWeatherEnabled;
    }
    /**
     * Out-of-range or uninitialized access logs an error and returns 0 instead of throwing.
     */
    public int getNotifiesOfTab(int i) {
        if(notifiesTab != null && notifiesTab.length > i) {
            return notifiesTab[i];
        }
        Log.e(TAG, notifiesTab == null?"Notification array is not inited":"Notification's array length : " + notifiesTab.length + " is smaller then index: " + i);
        return 0;
    }

    /**
     * Requires setTabCount to have run first, since the array is created there; an index past the
     * end is ignored.
     */
    public void setNotifiesForTab(int index, int countNotifies) {
        if(notifiesTab.length > index) {
            notifiesTab[index] = countNotifies;
        }
    }

    public int getTabCount() {
        return tabCount;
    }

    /**
     * Replaces the array with zeros, so any counts already set are lost and must be set again
     * afterwards.
     */
    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
        this.notifiesTab = new int[tabCount];
    }
}
