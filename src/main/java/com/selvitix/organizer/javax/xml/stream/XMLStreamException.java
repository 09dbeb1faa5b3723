package com.selvitix.organizer.javax.xml.stream;

/**
 * Signals a failure while reading or writing XML.
 */
public class XMLStreamException extends Exception {
}
