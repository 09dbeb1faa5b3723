package com.selvitix.organizer.org.apache.commons.httpclient;

/**
 * Referenced by the connection manager interfaces; no member is used.
 */
public class HttpConnection {
}
