// Stand-in for the Facebook SDK 3.x HttpMethod: the app only reads the graph.
package com.facebook;

public enum HttpMethod {
	/**
	 * The SDK's enum also has POST and DELETE.
	 */
	GET
}
