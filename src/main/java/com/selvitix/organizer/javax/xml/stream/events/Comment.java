/*
 * XML comment event whose only content is the comment text.
 */
package com.selvitix.organizer.javax.xml.stream.events;

public interface Comment extends XMLEvent {

  public String getText();
}
