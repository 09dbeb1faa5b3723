package com.selvitix.organizer.org.apache.commons.httpclient.params;

/**
 * Parameters of a connection manager; no member is used.
 */
public class HttpConnectionManagerParams {
}
