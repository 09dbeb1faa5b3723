package com.selvitix.organizer.javax.xml.stream.events;

/**
 * The common type of all StAX events.
 */
public interface XMLEvent {
}
