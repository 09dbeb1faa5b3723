/*
 * Turns the current state of an XMLStreamReader into event objects. One allocate returns a single
 * event, and the other passes events to an XMLEventConsumer. newInstance yields another allocator.
 */
package com.selvitix.organizer.javax.xml.stream.util;

import com.selvitix.organizer.javax.xml.stream.XMLStreamException;
import com.selvitix.organizer.javax.xml.stream.XMLStreamReader;
import com.selvitix.organizer.javax.xml.stream.events.XMLEvent;

public interface XMLEventAllocator {

  public XMLEventAllocator newInstance();

  public XMLEvent allocate(XMLStreamReader reader) throws XMLStreamException;

  public void allocate(
      XMLStreamReader reader, XMLEventConsumer consumer) throws XMLStreamException;

}
