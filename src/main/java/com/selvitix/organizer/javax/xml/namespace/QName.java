package com.selvitix.organizer.javax.xml.namespace;

/**
 * A qualified XML name, as named by the event interfaces.
 */
public class QName {
}
