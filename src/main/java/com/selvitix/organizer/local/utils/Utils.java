/*
 * Static helpers shared by the widget and its plugins. Plugins are named by strings of the form
 * "prefix#instance": getPluginPrefix and getPluginInstanceNumber split them, and getPluginWorker
 * maps the prefix to a plugin singleton and runs that plugin's old-config check.
 * getPluginConfigActivity routes clock prefixes separately. Default theme choice depends on
 * locale, the static advanced-mode flag and Trial's expiry check. Also provides dialogs, running
 * task and service queries, collection of installed widget ids, and Base64 object serialization.
 */
package com.selvitix.organizer.local.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.selvitix.organizer.OfficeWidgetConfiguration;
import com.selvitix.organizer.OfficeWidgetProvider;
import com.selvitix.organizer.R;
import com.selvitix.organizer.plugins.birthdays.SOWBDaysPlugin;
import com.selvitix.organizer.plugins.calendar.SOWCalendarPlugin;
import com.selvitix.organizer.plugins.callsInt.SOWCallsPlugin;
import com.selvitix.organizer.plugins.contacts.SOWContactsPlugin;
import com.selvitix.organizer.plugins.email.SOWEMailPlugin;
import com.selvitix.organizer.plugins.evernote.SOWEvernotePlugin;
import com.selvitix.organizer.plugins.facebook.SOWFaceBookPlugin;
import com.selvitix.organizer.plugins.gmail.SOWGMailPlugin;
import com.selvitix.organizer.plugins.google_tasks.SOWGoogleTasksPlugin;
import com.selvitix.organizer.plugins.linkedin.SOWLinkedInPlugin;
import com.selvitix.organizer.plugins.smsInt.SOWSmsPlugin;
import com.selvitix.organizer.plugins.twitter.SOWTwitterPlugin;
import com.selvitix.organizer.plugins.vk.SOWVKPlugin;
import com.selvitix.organizer.plugins.weatherandclock.SOWClockPlugin;
import com.selvitix.organizer.theme.Theme;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils {

	/**
	 * Compares calendar year first and day-of-year only within the same year, so a range crossing
	 * a year boundary (e.g. Dec 30 to Jan 2) is treated as active on Dec 31, even though its
	 * day-of-year is above the end's.
	 */
	public static boolean isEventActive(long date_start, long date_end) {
		Calendar start=Calendar.getInstance();
		Calendar end=Calendar.getInstance();
		Calendar now=Calendar.getInstance();
		start.setTimeInMillis(date_start);
		end.setTimeInMillis(date_end);
		// Only calendar year and day of year are compared, so the time of day is ignored: a start
		// of 23:00 today already counts as started at 08:00 today.
		if(now.get(Calendar.YEAR)>start.get(Calendar.YEAR)||(now.get(Calendar.YEAR)==start.get(Calendar.YEAR)&&
		   now.get(Calendar.DAY_OF_YEAR)>=start.get(Calendar.DAY_OF_YEAR)))
		{
			if(now.get(Calendar.YEAR)<end.get(Calendar.YEAR)||(now.get(Calendar.YEAR)==end.get(Calendar.YEAR)&&
				now.get(Calendar.DAY_OF_YEAR)<=end.get(Calendar.DAY_OF_YEAR)))
			{
				return true;
			}
		}
		return false;
	}

	
	 /**
	  * Gathers the package of every activity that answers the HOME intent, then reports whether
	  * the base activity of the single topmost running task belongs to one of those packages.
	  */
	 public static boolean homeIsShowing(Context ctx) {
		 Intent intent = new Intent(Intent.ACTION_MAIN);
		 intent.addCategory(Intent.CATEGORY_HOME);
		
		 List<ResolveInfo> resolveInfo = ctx.getPackageManager().queryIntentActivities(intent, 0);
		
		 ArrayList<String> pkgs = new ArrayList<String>();
		 for (ResolveInfo info : resolveInfo) {
		 pkgs.add(info.activityInfo.packageName);
		 }
		
		 ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		 for (ActivityManager.RunningTaskInfo t : am.getRunningTasks(1)) {
			 if (t != null && t.numRunning > 0) {
				 ComponentName cn = t.baseActivity;
				 if (cn != null) {
					 if (pkgs.contains(cn.getPackageName())) return true;
				 }
			 }
		 }
		 return false;
	 }
	 

	/**
	 * A titleRes of 0 means no title; the OK button has no listener and only dismisses the dialog.
	 */
	public static void showAlertDialog(Context context, int titleRes, int msgRes) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
		.setMessage(msgRes)
		.setPositiveButton(R.string.ok, null);
		
		if (titleRes != 0) {
			alertDialog.setTitle(titleRes);
		}
		alertDialog.show();
	}
	
	public static void showAlertDialog(Context context, String title, String msg) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
		.setMessage(msg)
		.setPositiveButton(R.string.ok, null);
		
		if (title != null) {
			alertDialog.setTitle(title);
		}
		alertDialog.show();
	}
	
	/**
	 * The positive button only dismisses; the supplied listener runs only for the negative button.
	 */
	public static void showSelectDialog(Context context, int title, int msg, int positiveBtnText, int negativeBtnText, DialogInterface.OnClickListener negativeButtonListener) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
		.setMessage(msg)
		.setPositiveButton(positiveBtnText, null)
		.setNegativeButton(negativeBtnText, negativeButtonListener);
		
		if (title != 0) {
			alertDialog.setTitle(title);
		}
		alertDialog.show();
	}

	/**
	 * For example, "gmail#2" gives prefix "gmail" and instance 2. A null or empty prefix, such as
	 * from "#3", returns null before any lookup.
	 */
	public static PluginWorker getPluginWorker(Context context, int appWidgetId, String name_prefix) {
		String prefix = getPluginPrefix(name_prefix);
		int instanceNumber = getPluginInstanceNumber(name_prefix);
		if (TextUtils.isEmpty(prefix)) {
			return null; 
		}
		return getPluginWorker(context, appWidgetId, prefix, instanceNumber);
	}
	
	/**
	 * Only gmail and email take the instance number; the other prefixes map to a single instance.
	 * An unknown prefix returns null, and checkOldConfig runs only for a found worker with a
	 * non-null context. prefix must not be null.
	 */
	public static PluginWorker getPluginWorker(Context context, int appWidgetId, String prefix, int instanceNumber) {
		PluginWorker worker = null;
		
		if (prefix.equals("calendar")) {
			worker = SOWCalendarPlugin.getInstance();
		} else if (prefix.equals("contacts")) {
			worker = SOWContactsPlugin.getInstance();
		} else if (prefix.equals("evernote")) {
			worker = SOWEvernotePlugin.getInstance();
		} else if (prefix.equals("facebook")) {
			worker = SOWFaceBookPlugin.getInstance();
		} else if (prefix.equals("birthdays")) {
			worker = SOWBDaysPlugin.getInstance();
		} else if (prefix.equals("twitter")) {
			worker = SOWTwitterPlugin.getInstance();
		} else if (prefix.equals("vk")) {
			worker = SOWVKPlugin.getInstance();
		} else if (prefix.equals("linkedin")) {
			worker = SOWLinkedInPlugin.getInstance();
		} else if (prefix.equals("gmail")) {
			worker = SOWGMailPlugin.getInstance(instanceNumber);
		} else if (prefix.equals("email")) {
			worker = SOWEMailPlugin.getInstance(instanceNumber);
		} else if (prefix.equals("smsInt")) {
			worker = SOWSmsPlugin.getInstance();
		} else if (prefix.equals("callsInt")) {
			worker = SOWCallsPlugin.getInstance();
		
		} else if (prefix.equals("google_tasks")) {
		worker = SOWGoogleTasksPlugin.getInstance();
		}
		
		if (worker != null && context != null) {
			worker.checkOldConfig(context, appWidgetId, instanceNumber);
		}
		return worker;
	}

	/**
	 * Any prefix containing "clock" goes to SOWClockPlugin, which getPluginWorker does not map.
	 * Both branches pass 0 as the last argument of getConfigActivity, whatever the parsed instance
	 * is.
	 */
	public static Intent getPluginConfigActivity(Context context, String namePrefix, int appWidgetId) {
		Intent ret = null;
		int instanceNumber = getPluginInstanceNumber(namePrefix);
		String prefix = getPluginPrefix(namePrefix);
		if (prefix.contains("clock")) {
			ret = SOWClockPlugin.getInstance().getConfigActivity(context, appWidgetId, 0);
		} else {
			PluginWorker worker = getPluginWorker(context, appWidgetId, prefix, instanceNumber);
			if (worker != null) {
				ret = worker.getConfigActivity(context, appWidgetId, 0);			
			}
		}
		return ret;
	}

	/**
	 * True on API level 16 and later, including 16 itself.
	 */
	public static boolean sdkVersionAbove16() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Returns the text before the first '#', or the whole string when there is none, e.g.
	 * "calendar". A null input is caught and gives null.
	 */
	public static String getPluginPrefix(String name_prefix) {
		String result;
		try {
			String[] split = name_prefix.split("#");
			result = split[0];
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
			
		return result;
	}

	/**
	 * The split limit of 2 sends everything after the first '#' to parseInt, so "email#1#x" fails
	 * to parse. A missing or non-numeric part, or a null input, prints the stack trace and gives
	 * 0.
	 */
	public static int getPluginInstanceNumber(String namePrefix) {
		int instanceNumber = 0;
		try {
			String[] split = namePrefix.split("#", 2);
			instanceNumber = Integer.parseInt(split[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instanceNumber;
	}

	/**
	 * Matches the fully qualified class name exactly against the running services of every
	 * package, not only this one.
	 */
	public static boolean isMyServiceRunning(Context context, String className) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (className.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Arabic locale wins regardless of mode (NEON_GREEN); otherwise BLACK only when neither
	 * advanced mode nor the trial applies, and TRANSPARENT in every remaining case.
	 */
	public static int getDefaultTheme(boolean isTrialPeriod, Context context) {
		int defaultTheme;
		if (isArabicLocale(context)) {
			defaultTheme = Theme.NEON_GREEN.getId();
		} else if (!OfficeWidgetConfiguration.advancedMode && !isTrialPeriod) {
			defaultTheme = Theme.BLACK.getId();
		} else {
			defaultTheme = Theme.TRANSPARENT.getId();
		}
		return defaultTheme;
	}

	/**
	 * Worked cases: Arabic with the trial running gives NEON_GRADIENT; Arabic and expired gives
	 * NEON_GREEN; non-Arabic with the trial running gives TRANSPARENT; non-Arabic, expired and not
	 * advanced gives BLACK.
	 */
	public static int getDefaultThemeForTrial(Context context) {
		boolean isTrialPeriod = true;
		if (Trial.isTrialPeriodExpired(context)) isTrialPeriod = false;
		return isTrialPeriod && isArabicLocale(context) ? Theme.NEON_GRADIENT
				.getId() : Utils.getDefaultTheme(isTrialPeriod, context);
	}

	/**
	 * Checks both the JVM default locale and the app locale. Locale.equals compares language,
	 * country and variant, so "ar_EG" matches only if Constants.ARABIC_LOCALES lists it exactly.
	 */
	private static boolean isArabicLocale(Context context) {
		ArrayList<Locale> locales = new ArrayList<Locale>(
				Arrays.asList(Constants.ARABIC_LOCALES));
		Locale currLocale = LocaleContainer.getAppLocale(context);
		Locale systemLocale = java.util.Locale.getDefault();
		return locales.contains(systemLocale) || locales.contains(currLocale);
	}

	/**
	 * Concatenates the ids of every provider component in OfficeWidgetProvider.ComponentsNames
	 * order, giving an empty array when none are placed.
	 */
	public static int[] getInstalledAppwidgetIds(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context.getApplicationContext());
		int[] tmpAppWidgetIds;
		int[] appWidgetIds = new int[0];
		for (ComponentName cn : OfficeWidgetProvider.ComponentsNames) {
			tmpAppWidgetIds = appWidgetManager.getAppWidgetIds(cn);
			// While nothing has been collected yet, the next array is adopted as is; later arrays
			// are appended by copying into a new, longer array.
			if (appWidgetIds.length == 0) {
				appWidgetIds = tmpAppWidgetIds;
			} else {
				int[] mergedArray = new int[appWidgetIds.length
						+ tmpAppWidgetIds.length];
				System.arraycopy(appWidgetIds, 0, mergedArray, 0,
						appWidgetIds.length);
				System.arraycopy(tmpAppWidgetIds, 0, mergedArray,
						appWidgetIds.length, tmpAppWidgetIds.length);
				appWidgetIds = mergedArray;
			}
		}
		return appWidgetIds;
	}

	/**
	 * Linear search returning the first matching index, or −1; a null requestStr never matches.
	 */
	public static int indexOf(String[] arraySource, String requestStr) {
		int result = -1;
		for (int i = 0; i < arraySource.length; i++) {
			if (arraySource[i].equals(requestStr)) {
				result = i;
				break;
			}
		}
		return result;
	}
	
    /** Converts serializable objects to and from Base64 strings. */
    public static class ObjectSerializer {
		/**
		 * Flag 0 is Base64.DEFAULT, which adds line breaks to the output; decode with the same
		 * flag ignores them.
		 */
		public static String serialize( Serializable obj ) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream( baos );
            oos.writeObject( obj );
            oos.close();
            return new String( Base64.encode( baos.toByteArray(), 0 ) );
		}
        
        /** Read the object from Base64 string. */
		public static Object deserialize( String objectS ) throws IOException ,
        ClassNotFoundException {
            byte [] data = Base64.decode( objectS, 0 );
            ObjectInputStream ois = new ObjectInputStream( 
                                            new ByteArrayInputStream(  data ) );
            // The stored class must be loadable here, or ClassNotFoundException is thrown; the
            // caller casts the result.
            Object o = ois.readObject();
            ois.close();
            return o;
         }
    }

	/**
	 * Looks only at the first item: true when its data is still −1, the value WidgetDataMulti's
	 * constructor sets, as on the item from Trial.getTrialExpiredMessage.
	 */
	public static boolean isEmptyData(List<WidgetDataMulti> widgetDataList) {
		return widgetDataList != null && widgetDataList.get(0).data == -1;
	}
}
