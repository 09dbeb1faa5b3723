/*
 * Orders ApplicationInfo objects by packageName with String.compareTo, so ordering is
 * case-sensitive and lexicographic.
 */
package com.selvitix.organizer;

import android.content.pm.ApplicationInfo;

import java.util.Comparator;

/**
 * Compares applications by package name.
 */
class ComparatorApplicationInfo implements Comparator<ApplicationInfo>{

	@Override
	public int compare(ApplicationInfo appFirst, ApplicationInfo appSecond) {
		 return appFirst.packageName.compareTo(appSecond.packageName);	 
	}

}
