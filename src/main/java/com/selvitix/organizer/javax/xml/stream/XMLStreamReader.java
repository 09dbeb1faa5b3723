package com.selvitix.organizer.javax.xml.stream;

/**
 * The cursor reader an event allocator reads from.
 */
public interface XMLStreamReader {
}
