package com.selvitix.organizer.javax.xml.stream.events;

/**
 * A DTD entity declaration, as referenced by EntityReference.
 */
public interface EntityDeclaration extends XMLEvent {
}
