/*
 * Splits a header value on commas, keeps the text before the first semicolon of each part and
 * splits that at the first '='. For example "a=1; q=2, b , ,c" gives (a, 1), (b, null) and (c,
 * null); empty parts are skipped.
 */
package com.selvitix.organizer.org.apache.commons.httpclient;

import java.util.ArrayList;
import java.util.List;

/**
 * One comma-separated element of a header value: "name=value", its parameters after ';' dropped.
 */
public class HeaderElement extends NameValuePair {

	public HeaderElement(String name, String value) {
		super(name, value);
	}

	public static HeaderElement[] parse(String headerValue) throws HttpException {
		// Unlike parseElements, which returns an empty array for null, this entry point rejects
		// null.
		if (headerValue == null) {
			throw new HttpException("Header value is null");
		}
		return parseElements(headerValue);
	}

	public static HeaderElement[] parseElements(String headerValue) {
		List<HeaderElement> elements = new ArrayList<HeaderElement>();
		if (headerValue != null) {
			for (String part : headerValue.split(",")) {
				String pair = part.split(";")[0].trim();
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				elements.add(eq < 0 ? new HeaderElement(pair, null)
						: new HeaderElement(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
			}
		}
		return elements.toArray(new HeaderElement[elements.size()]);
	}
}
