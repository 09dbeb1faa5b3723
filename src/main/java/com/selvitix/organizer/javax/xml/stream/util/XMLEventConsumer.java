/*
 * Sink that receives XML events one at a time through add, which may throw XMLStreamException.
 */
package com.selvitix.organizer.javax.xml.stream.util;

import com.selvitix.organizer.javax.xml.stream.XMLStreamException;
import com.selvitix.organizer.javax.xml.stream.events.XMLEvent;

public interface XMLEventConsumer {

  void add(XMLEvent event) throws XMLStreamException;
}
