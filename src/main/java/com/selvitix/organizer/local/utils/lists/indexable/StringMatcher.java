/*
 * A prefix test ignoring case: a value shorter than the keyword never matches, and an empty
 * keyword matches any non-null value.
 */
package com.selvitix.organizer.local.utils.lists.indexable;

/**
 * Matches list entries against index sections.
 */
public class StringMatcher {

	/**
	 * True when value starts with keyword, ignoring case (e.g. a name's first letter "a" matches
	 * the section "A").
	 */
	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null)
			return false;
		return value.regionMatches(true, 0, keyword, 0, keyword.length());
	}
}
