/*
 * Marker event for the end of an XML document; it adds no members.
 */
package com.selvitix.organizer.javax.xml.stream.events;

public interface EndDocument extends XMLEvent {
}
