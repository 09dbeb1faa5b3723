/*
 * Opening tag event giving the element's qualified name, its attributes and namespaces as
 * iterators, lookup of one attribute by name, resolution of a prefix to a URI and the namespace
 * context in scope.
 */
package com.selvitix.organizer.javax.xml.stream.events;

import com.selvitix.organizer.javax.xml.namespace.NamespaceContext;
import com.selvitix.organizer.javax.xml.namespace.QName;

import java.util.Iterator;

public interface StartElement extends XMLEvent {

  public QName getName();

  public Iterator getAttributes();

  public String getNamespaceURI(String prefix);

  public Iterator getNamespaces();

  public Attribute getAttributeByName(QName qname);

  public NamespaceContext getNamespaceContext();
}
