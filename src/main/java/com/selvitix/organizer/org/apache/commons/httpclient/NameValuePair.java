/*
 * Immutable pair of strings; either part may be null, as HeaderElement passes a null value for a
 * bare name.
 */
package com.selvitix.organizer.org.apache.commons.httpclient;

/**
 * A name and its value, as carried by a header or a header parameter.
 */
public class NameValuePair {
	private final String name;
	private final String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
