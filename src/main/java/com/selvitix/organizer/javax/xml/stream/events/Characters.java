/*
 * Text event giving its data and whether it is whitespace, CDATA or ignorable whitespace.
 */
package com.selvitix.organizer.javax.xml.stream.events;

public interface Characters extends XMLEvent {

  public abstract String getData();

  public boolean isWhiteSpace();

  public boolean isCData();

  public boolean isIgnorableWhiteSpace();

}
