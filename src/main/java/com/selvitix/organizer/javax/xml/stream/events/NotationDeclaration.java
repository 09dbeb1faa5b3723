/*
 * Notation declaration event giving its name and its public and system identifiers.
 */
package com.selvitix.organizer.javax.xml.stream.events;

public interface NotationDeclaration extends XMLEvent {

  public String getName();

  public String getPublicId();

  public String getSystemId();
}
