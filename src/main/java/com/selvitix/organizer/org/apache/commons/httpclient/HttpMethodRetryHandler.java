/*
 * Decides, from a method, its IOException and an int, whether to retry.
 */
package com.selvitix.organizer.org.apache.commons.httpclient;

import java.io.IOException;

public interface HttpMethodRetryHandler {
  boolean retryMethod(HttpMethod httpmethod, IOException ioexception, int i);
}
