/*
 * Declares how callers get a connection for a host configuration, with or without a long timeout,
 * and hand it back through releaseConnection. Implementations also close idle connections and
 * expose replaceable manager parameters.
 */
package com.selvitix.organizer.org.apache.commons.httpclient;

import com.selvitix.organizer.org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public interface HttpConnectionManager {
	HttpConnection getConnection(HostConfiguration hostConfiguration);
	void releaseConnection(HttpConnection conn);
  HttpConnection getConnection(HostConfiguration hostConfiguration, long timeout) throws HttpException;
  HttpConnection getConnectionWithTimeout(HostConfiguration hostConfiguration, long timeout) throws ConnectionPoolTimeoutException;
  void closeIdleConnections(long l);
  HttpConnectionManagerParams getParams();
  void setParams(HttpConnectionManagerParams params);
}
