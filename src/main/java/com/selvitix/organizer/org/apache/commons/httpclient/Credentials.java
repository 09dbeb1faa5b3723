/*
 * Empty interface with no members, used only as a marker type.
 */
package com.selvitix.organizer.org.apache.commons.httpclient;

public interface Credentials {
}
