/*
 * Entity reference event giving the entity name and its declaration.
 */
package com.selvitix.organizer.javax.xml.stream.events;

public interface EntityReference extends XMLEvent {

  public EntityDeclaration getDeclaration();

  public String getName();
}
