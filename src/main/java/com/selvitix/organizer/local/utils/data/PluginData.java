/*
 * Plain mutable holder grouping a plugin's name, prefix, image resource id, an Intent and a state
 * string.
 */
package com.selvitix.organizer.local.utils.data;

import android.content.Intent;

public class PluginData {
    public String name;
    public String prefix;
    public int imageResource;
    public Intent configActivityIntent;
    public String stateString;

}
