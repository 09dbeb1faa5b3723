package com.selvitix.organizer.javax.xml.namespace;

/**
 * Namespace bindings of a start element.
 */
public interface NamespaceContext {
}
