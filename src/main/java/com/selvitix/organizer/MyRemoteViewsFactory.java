/*
 * Supplies the rows of a home-screen widget's list from data a plugin worker produces.
 * onDataSetChanged reads the widget's State and picks the current tab's plugin. It then loads the
 * theme's layouts and colours, fetches items from that plugin's worker and, through
 * convertALToList, puts a date separator entry before each new day. The result is stored in alWD,
 * which getCount and getViewAt read. getRVElement then builds a separator view or a row view for
 * each position and attaches a fill-in click intent. The layout ids and colours it uses come from
 * getThemeAndTextSize, which only onDataSetChanged calls.
 */
package com.selvitix.organizer;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selvitix.organizer.local.utils.DataListUtils;
import com.selvitix.organizer.local.utils.DateTimeUtils;
import com.selvitix.organizer.local.utils.LocaleContainer;
import com.selvitix.organizer.local.utils.PluginWorker;
import com.selvitix.organizer.local.utils.Utils;
import com.selvitix.organizer.local.utils.WidgetDataMulti;
import com.selvitix.organizer.theme.ListRow;
import com.selvitix.organizer.theme.Theme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("NewApi")
public class MyRemoteViewsFactory implements 
							RemoteViewsService.RemoteViewsFactory {
	/**
	 * Display list: worker items plus the synthetic separator entries built by convertALToList;
	 * getViewAt positions index into it.
	 */
	List<WidgetDataMulti> alWD = new ArrayList<WidgetDataMulti>();
	/**
	 * Raw list from the worker, before separators are inserted.
	 */
	public List<WidgetDataMulti> receivedAL;
	private Context context = null;
 private int appWidgetId;
 /**
  * 1 when the intent's "text_align" extra is "right", else 0; combined with text_size it selects
  * one of four TextAlign row variants.
  */
 private int textAlignRight;
 private int row_color; 
 State mState;
 private String plugin;
 int stableId = -1;
 /**
  * Defaults used until getThemeAndTextSize replaces them with the theme's ListRow layouts.
  */
 int separatorLayoutId = R.layout.list_element_separator,rowLayoutId = R.layout.list_element_row;
 private int grey_circle_resid,separatorTriangleDrawableId,
 							separatorBgId,separatorLineBgId,separatorTextColor;
 
 public MyRemoteViewsFactory(Context context, Intent intent) {  
		  this.context = context;  
		  
		  appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,  
				    AppWidgetManager.INVALID_APPWIDGET_ID);
		  // equals is called on the extra itself, so the launching intent must carry "text_align".
		  if (intent.getStringExtra("text_align").equals("right")) {
			  textAlignRight = 1;
		  } else {
			  textAlignRight = 0;
		  };        
        
        mState = State.getState(context, appWidgetId);
        plugin = mState.showTabs[mState.widgetViewMode];
        // Fallback icon for rows with no icon of their own; getThemeAndTextSize later overwrites
        // it with the theme's greyCircleId.
        grey_circle_resid = context.getResources().getIdentifier("small_mark_listdata","drawable",context.getPackageName());
    }  

	

	/**
	 * An entry with neither res_str nor multiline_res_str is a separator, and any other entry is a
	 * row. An index outside alWD yields an empty row layout instead of throwing.
	 */
	public RemoteViews getRVElement(int elementIndex) {
		RemoteViews rv = new RemoteViews(context.getPackageName(),
	            separatorLayoutId);
		Resources res = context.getResources();
		WidgetDataMulti wd;
		try {
			wd = alWD.get(elementIndex);
		} catch (Exception e) {
			rv = new RemoteViews(context.getPackageName(),
		            rowLayoutId);
			return rv;
		}
		// The fill-in intent carries the item's action, data, component and extras as separate
		// extras rather than the item intent itself, and is merged into the list's pending intent
		// template on click.
		Intent onClickIntent = new Intent();
		try {
			if (wd.onClickIntent!=null) {
				onClickIntent.putExtra("onClickAction", wd.onClickIntent.getAction());
				onClickIntent.putExtra("onClickData", wd.onClickIntent.getData());
				onClickIntent.putExtra("onClickComponentName", wd.onClickIntent.getComponentName());
				// getExtras() is the item's HashMap of string extras; the cast picks the
				// Serializable putExtra, and the click handler reads it back as a map.
				onClickIntent.putExtra("onClickExtrasMap", (Serializable)wd.onClickIntent.getExtras());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A fresh intent replaces any partly filled one, so a failed copy leaves the click
			// without stray extras.
			onClickIntent = new Intent();
		}
		
			String current_date = DateTimeUtils.convert_date_from_long(context, wd.data);
			if (elementIndex != 0) DateTimeUtils.convert_date_from_long(context, wd.data);
        if (wd.res_str == null && wd.multiline_res_str == null) {
        	String old_date = current_date;
        	// Long.MAX_VALUE entries show blank separator text instead of a date label.
        	if (wd.data == Long.MAX_VALUE) {
        		rv.setTextViewText(R.id.separator_text, "    ");
        	} else {
        		setSeparator(rv, old_date, wd, elementIndex, res);
        	}
        	rv.setTextColor(R.id.separator_text, separatorTextColor);
	            rv.setImageViewResource(R.id.separator_triangle, separatorTriangleDrawableId);
        	rv.setInt(R.id.separator_line, "setBackgroundResource", separatorLineBgId);
        	rv.setInt(R.id.separator_text, "setBackgroundResource", separatorBgId);
        	// Lets the click receiver tell separator taps from row taps.
        	onClickIntent.putExtra("isSeparator", true);
        	rv.setOnClickFillInIntent(R.id.separator, onClickIntent);
        }
        else {
            // Else we display the data in the row
            rv = new RemoteViews(context.getPackageName(),
            		rowLayoutId);
            
            		// data of -1 hides the icon: row_type_1 in the multiline layout, row_type in
            		// the single-line one.
            		if (wd.data == -1) {
	            if (wd.res_str == null) {
	            	rv.setViewVisibility(R.id.row_type_1, View.INVISIBLE);
	        		} else {
	        			rv.setViewVisibility(R.id.row_type, View.INVISIBLE);
	        		}
            		} else 
            		if (wd.iconResourceName!=null) {
            			// The drawable name is the theme's prefix for the current text size
            			// followed by iconResourceName; getIdentifier returns 0 when no such
            			// drawable exists.
            			StringBuffer resStringName = new StringBuffer();
            			State mState = State.getState(context, appWidgetId);
            			Theme theme = mState.getTheme();
            			resStringName.append(theme.getListDataIconPrefix(mState.text_size));
            			resStringName.append(wd.iconResourceName);
            			int resId = res.getIdentifier(resStringName.toString(), "drawable", context.getPackageName());
            			if (wd.res_str == null) {
            				rv.setImageViewResource(R.id.row_type_1, resId);
            			} else {
            				rv.setImageViewResource(R.id.row_type, resId);
            			}
            			
	        } else if (wd.icon!=null) {
	        	if (wd.res_str == null) {
	            	// The icon bytes are decoded again each time the row is built.
	            	rv.setImageViewBitmap(R.id.row_type_1, BitmapFactory.decodeByteArray(wd.icon, 0, wd.icon.length));
	        		} else {
	        			rv.setImageViewBitmap(R.id.row_type, BitmapFactory.decodeByteArray(wd.icon, 0, wd.icon.length));	        			
	        		}            			
	        } else {
	        	if (wd.res_str == null) {
            		rv.setImageViewResource(R.id.row_type_1, grey_circle_resid);
        		} else {
        			rv.setImageViewResource(R.id.row_type, grey_circle_resid);	        			
        		}
	        }
	        
    		
    		// A null res_str means the multiline layout: row_multiline is shown with lines from
    		// multiline_res_str[0] and [1], so that array needs at least two elements.
    		if (wd.res_str == null) {
    			rv.setViewVisibility(R.id.row, View.GONE);
    			rv.setViewVisibility(R.id.row_multiline, View.VISIBLE);
    			rv.setTextColor(R.id.row_text_1, row_color);
    			rv.setTextViewText(R.id.row_text_1, wd.multiline_res_str[0]);
    			rv.setTextColor(R.id.row_text_2, row_color);
    			rv.setTextViewText(R.id.row_text_2, wd.multiline_res_str[1]);
    			// The "facebook" tab lets the second line wrap to three lines.
    			if (mState.showTabs[mState.widgetViewMode].equals("facebook")) {
    				rv.setInt(R.id.row_text_2, "setMaxLines", 3);
    			}
    		} else {
    			rv.setViewVisibility(R.id.row, View.VISIBLE);
    			rv.setViewVisibility(R.id.row_multiline, View.GONE);
	        rv.setTextColor(R.id.row_text, row_color);
	        rv.setViewVisibility(R.id.row_text, View.VISIBLE);
	        rv.setTextViewText(R.id.row_text, wd.res_str);
    		}
	        
	        rv.setOnClickFillInIntent(R.id.row_layout, onClickIntent);
        }
		return rv;
	}




	/**
	 * Chooses the separator label in this order: tomorrow, yesterday, then today or the formatted
	 * date. Tomorrow and yesterday match on day of year and year against now plus or minus one
	 * day. For the first element, an active calendar event or a date equal to today shows "today".
	 * For later elements, an active calendar event hides the separator entirely.
	 */
	private void setSeparator(RemoteViews rv,
			String old_date,
			WidgetDataMulti wd,
			int elementIndex,
			Resources res) {

		Calendar dateStart  = Calendar.getInstance();
		Calendar dateNow  = Calendar.getInstance();
		// 24*60*60*1000 = 86,400,000 ms.
		long dayInMillis = 24*60*60*1000; //hours*minutes*seconds*milliseconds
		Calendar dateTommorow = Calendar.getInstance();
		dateTommorow.setTimeInMillis(System.currentTimeMillis()+dayInMillis);
		Calendar dateYesterday = Calendar.getInstance();
		dateYesterday.setTimeInMillis(System.currentTimeMillis()-dayInMillis);
		dateStart.setTimeInMillis(wd.data);
		// contains, not equals, so any plugin name that includes "calendar" counts here.
		boolean isCalendar = plugin.contains("calendar");
		if ((dateStart.get(Calendar.DAY_OF_YEAR) == dateTommorow.get(Calendar.DAY_OF_YEAR)) && dateStart.get(Calendar.YEAR) == dateTommorow.get(Calendar.YEAR)) {
			rv.setTextViewText(R.id.separator_text, res.getString(R.string.tomorrow_label));
		} else
			if ((dateStart.get(Calendar.DAY_OF_YEAR) == dateYesterday.get(Calendar.DAY_OF_YEAR)) && dateStart.get(Calendar.YEAR) == dateYesterday.get(Calendar.YEAR)) {
				rv.setTextViewText(R.id.separator_text, res.getString(R.string.yesterday_label));
			} else {
				if (elementIndex == 0) {// If first element in list
					// Example: a calendar event that began three days ago and is still running
					// gets "today" as the first header. One that began yesterday is caught by the
					// yesterday check first.
					if (isCalendar && Utils.isEventActive(wd.data, wd.date_end)) {
						rv.setTextViewText(R.id.separator_text, res.getString(R.string.today));
					}
					else if (dateNow.get(Calendar.YEAR) == dateStart.get(Calendar.YEAR)) {
						if (dateNow.get(Calendar.DAY_OF_YEAR) == dateStart.get(Calendar.DAY_OF_YEAR)) {
							rv.setTextViewText(R.id.separator_text, res.getString(R.string.today));
						} else {
							rv.setTextViewText(R.id.separator_text, old_date);
						}
					} else {
						rv.setTextViewText(R.id.separator_text, old_date);
					}
				} else if (isCalendar && Utils.isEventActive(wd.data, wd.date_end)) {
					// GONE hides the whole separator, not just its text.
					rv.setViewVisibility(R.id.separator, View.GONE);
				} else {
					rv.setTextViewText(R.id.separator_text, old_date);
				}
			}
	}



		/**
		 * The command and the widget id both go into the data URI, so intents for different
		 * commands or widgets differ in data. Intent.filterEquals compares data, so PendingIntents
		 * built from them stay distinct.
		 */
		public final static Intent makeControlIntent(Context context, 
	String command, int appWidgetId) {
    Intent active = new Intent();
    active.setAction("com.selvitix.organizer.WIDGET_CONTROL");
    // This URI looks like small_office_widget://small_office/id/#<command>/<appWidgetId>
    active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    Uri data = Uri.withAppendedPath(
    Uri.parse("small_office_widget://small_office/id/#" + 
    command),
    String.valueOf(appWidgetId));
    active.setData(data);
    return(active);
		}



    public void onCreate() {
      // No setup needed
    }

    public void onDestroy() {
    	receivedAL = null;
    	context = null;
    }

    public int getCount() {
    	return alWD.size();
    }

    public RemoteViews getViewAt(int position) {
    	stableId = position;
    	return getRVElement(position);  	
    }

    /**
     * Uses the plain row layout from resources, not the theme's layout.
     */
    public RemoteViews getLoadingView() {
      RemoteViews rv = new RemoteViews(context.getPackageName(),
                                       R.layout.list_element_row);
      return(rv);
    }

    public int getViewTypeCount() {
    	// The framework requires this to be at least the number of distinct layouts getViewAt
    	// returns.
    	return 4;
    }

    public long 
		getItemId(int pos) {
      // The position doubles as the id, which hasStableIds declares stable.
      return(pos);
    }

    public boolean hasStableIds() {
      return(true);
    }    

	@Override
	public void onDataSetChanged() {
		try {
			mState = State.getState(context, appWidgetId);
			plugin = mState.showTabs[mState.widgetViewMode];
			getThemeAndTextSize(mState);
	        PluginWorker worker = Utils.getPluginWorker(context, appWidgetId, Utils.getPluginPrefix(plugin), Utils.getPluginInstanceNumber(plugin));
	        // No worker for this plugin means an empty list.
	        if (worker == null) {
	    		if (alWD != null)
	    			alWD.clear();
	        } else {
	       // multiline == 1 selects getDataMultiline, whose items fill multiline_res_str for the
	       // two-line layout.
	       if (mState.multiline == 1) {
			    	 receivedAL = worker.getDataMultiline(context, appWidgetId);
			     } else {
			    	 receivedAL = worker.getData(context, appWidgetId);
			     }
			     if (receivedAL == null || Utils.isEmptyData(receivedAL)) {
			    	 if (alWD != null)
				    	 alWD.clear();
			     } else {
			    	            		
			        // The second flag is true only for the exact "calendar" and "birthdays"
			        // plugins. Right alignment is read from the string resource here, not from the
			        // intent extra.
			        DataListUtils.addDateAndTimeToWidgetData(
			                false,
			                plugin.equals("calendar") || plugin.equals("birthdays"),
			                receivedAL,
			                context.getString(R.string.text_align).equals("right"),
			                context);
			            	
			        convertALToList();
			     }
			     // Runs even when the data was empty, so the tab's notify value still updates.
			     mState.setNotifiesForTab(mState.getWidgetViewMode(), worker.getNotify(context, appWidgetId));
			     LocaleContainer.setAppLocale(context, mState.language);
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks receivedAL and inserts a separator entry whenever the formatted date changes; items
	 * with data <= 0 get none. Example: Mon 9:00, Mon 14:00, Tue 8:00 becomes [sep Mon, item,
	 * item, sep Tue, item].
	 */
	private void convertALToList() {
	  	 if (alWD == null ) alWD = new ArrayList<WidgetDataMulti>();
	  	 else alWD.clear();
	     if (receivedAL != null && receivedAL.size()>0 ) {
	    	 // Starting at "-1" makes the first dated item open a new group.
	    	 String last = "-1";
		     for (int i=0;i<receivedAL.size();i++) {
		    	 String now = DateTimeUtils.convert_date_from_long(context, receivedAL.get(i).data);
		    	 if (!(now.equals(last)) && receivedAL.get(i).data > 0) {
		    		 last = now;
		    		 WidgetDataMulti tmpwd = new WidgetDataMulti();
		    		 tmpwd.data = receivedAL.get(i).data;
		    		 tmpwd.date_end = receivedAL.get(i).date_end;
		    		 // After the first item, an event active now gets no separator, though last is
		    		 // still updated, so later items on that date get none either.
		    		 if (i == 0 || !Utils.isEventActive(receivedAL.get(i).data, receivedAL.get(i).date_end)) {  
		    			 alWD.add(tmpwd);
			    	}
		    	 } else
		    	 if (!(now.equals(last)) && receivedAL.get(i).data == Long.MAX_VALUE) {
		    		 last = now;
		    		 WidgetDataMulti tmpwd = new WidgetDataMulti();
		    		 tmpwd.data = Long.MAX_VALUE;
	    			 alWD.add(tmpwd); 
	    	   
		    	 }
		      // Every original item is added, after its separator if one was made.
		      alWD.add(receivedAL.get(i));
		     }
		   
	    }
}



	/**
	 * Picks the row variant from alignment and text size (0 is normal, anything else large), e.g.
	 * right with text_size 2 gives LARGE_RIGHT. It then copies that ListRow's ids and colours into
	 * the fields getRVElement reads.
	 */
	private void getThemeAndTextSize(State mState) {
		Theme theme = mState.getTheme();
		row_color = theme.getTextColor();
		OfficeWidgetProvider.TextAlign align;
		if (textAlignRight == 1) {
			if (mState.text_size == 0) {
				align = OfficeWidgetProvider.TextAlign.NORMAL_RIGHT;
			} else {
				align = OfficeWidgetProvider.TextAlign.LARGE_RIGHT;
			}
		} else {
			if (mState.text_size == 0) {
				align = OfficeWidgetProvider.TextAlign.NORMAL_LEFT;
			} else {
				align = OfficeWidgetProvider.TextAlign.LARGE_LEFT;
			}
		}
		ListRow listRow = theme.getListRow(align);
		rowLayoutId = listRow.rowLayoutId;
		separatorLayoutId = listRow.separatorLayoutId;
		separatorTriangleDrawableId = listRow.separatorTriangleDrawableId;
		separatorBgId = listRow.separatorBgId;
		separatorLineBgId = listRow.separatorLineId;
		grey_circle_resid = listRow.greyCircleId;
		separatorTextColor = listRow.separatorTextColor;
	}
    			
    
    
  }
