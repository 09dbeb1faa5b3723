/*
 * XML attribute event giving its qualified name, value, DTD type and whether it was specified.
 */
package com.selvitix.organizer.javax.xml.stream.events;

import com.selvitix.organizer.javax.xml.namespace.QName;

public interface Attribute extends XMLEvent {

  public QName getName();

  public String getValue();

  public String getDTDType();

  public boolean isSpecified();
}
