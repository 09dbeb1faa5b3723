/*
 * Closing tag event giving the element's qualified name and an iterator of namespaces.
 */
package com.selvitix.organizer.javax.xml.stream.events;

import com.selvitix.organizer.javax.xml.namespace.QName;

import java.util.Iterator;

public interface EndElement extends XMLEvent {
  public QName getName();
  public Iterator getNamespaces();
}
