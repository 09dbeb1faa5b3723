/*
 * HttpException subclass adding only a no-argument constructor and a message constructor.
 */
package com.selvitix.organizer.org.apache.commons.httpclient;

public class HttpRecoverableException extends HttpException {
  public HttpRecoverableException() {
    super();
  }

  public HttpRecoverableException(String s) {
    super(s);
  }
}
