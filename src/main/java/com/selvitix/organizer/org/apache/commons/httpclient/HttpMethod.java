package com.selvitix.organizer.org.apache.commons.httpclient;

/**
 * An HTTP method, as handed to the retry handlers.
 */
public interface HttpMethod {
}
