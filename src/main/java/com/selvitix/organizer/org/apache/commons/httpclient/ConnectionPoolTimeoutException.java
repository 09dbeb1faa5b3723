package com.selvitix.organizer.org.apache.commons.httpclient;

import java.io.InterruptedIOException;

/**
 * No connection became free in the pool in time.
 */
public class ConnectionPoolTimeoutException extends InterruptedIOException {
}
