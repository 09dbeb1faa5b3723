/*
 * Processing instruction event giving its target and data strings.
 */
package com.selvitix.organizer.javax.xml.stream.events;

public interface ProcessingInstruction extends XMLEvent {

  public String getTarget();

  public String getData();
}
