/*
 * Keeps one built view tree per app widget id in a process-wide singleton, so the plugins popup
 * can reuse a tree instead of building it again. The cache holds at most ten entries, and adding
 * an entry when it is full clears all of them rather than dropping one.
 */
package com.selvitix.organizer.local.utils.fullpluginslist;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

public class CacheViewProvider {

    private static CacheViewProvider instance;
    private Context mContext;
    private SparseArray<ViewGroup> cacheContainer = new SparseArray<ViewGroup>();
    private final int MAX_CACHE_SIZE = 10;


    private CacheViewProvider(Context mContext){
        this.mContext = mContext;
    }

    /**
     * The instance is created lazily without synchronization; the Context from the first call is
     * kept, and contexts passed later are ignored.
     */
    public static CacheViewProvider getInstance(Context context){
        if(instance==null){
            instance = new CacheViewProvider(context);
        }
        return instance;
    }

    public void addCache(int appWidgetId, ViewGroup view){
        // For example, with ten widgets cached, caching an eleventh leaves only that one, and the
        // other ten are rebuilt on their next lookup.
        if(cacheContainer.size() >= MAX_CACHE_SIZE){
            cacheContainer.clear();
        }
        cacheContainer.put(appWidgetId, view);
    }

    public ViewGroup getCache(int appWidgetId){
        return cacheContainer.get(appWidgetId);
    }

    public void removeCache(int appWidgetId){
        if(cacheContainer.indexOfKey(appWidgetId) >= 0){
            cacheContainer.remove(appWidgetId);
        }
    }

}
