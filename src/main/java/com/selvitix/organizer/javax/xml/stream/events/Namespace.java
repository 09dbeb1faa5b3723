/*
 * Namespace declaration, an Attribute subtype giving prefix, URI and whether it declares the
 * default.
 */
package com.selvitix.organizer.javax.xml.stream.events;

public interface Namespace extends Attribute {

  public String getPrefix();

  public String getNamespaceURI();

  public boolean isDefaultNamespaceDeclaration();
}
