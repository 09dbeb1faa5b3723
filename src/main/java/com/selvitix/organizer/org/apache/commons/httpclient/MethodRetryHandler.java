/*
 * Retry decision callback that is also given the connection, a recoverable exception, an int and a
 * flag.
 */
package com.selvitix.organizer.org.apache.commons.httpclient;

public interface MethodRetryHandler {
  boolean retryMethod(HttpMethod httpmethod, HttpConnection httpconnection, HttpRecoverableException httprecoverableexception, int i, boolean flag);
}
