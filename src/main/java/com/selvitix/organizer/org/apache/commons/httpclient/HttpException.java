/*
 * An IOException subtype, so callers that catch IOException also catch it.
 */
package com.selvitix.organizer.org.apache.commons.httpclient;

import java.io.IOException;

/**
 * Signals an HTTP protocol failure.
 */
public class HttpException extends IOException {
	public HttpException() {
		super();
	}

	public HttpException(String message) {
		super(message);
	}
}
