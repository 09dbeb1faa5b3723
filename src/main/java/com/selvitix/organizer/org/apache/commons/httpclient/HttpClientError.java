package com.selvitix.organizer.org.apache.commons.httpclient;

/**
 * Extends Error, so code that catches Exception will not catch it.
 */
public class HttpClientError extends Error {
  /**
   * Default constructor.
   */
  public HttpClientError() {
    super();
  }

  /**
   * Constructor with a String parameter.
   * @param s the String parameter
   */
  public HttpClientError(String s) {
    super(s);
  }
}
