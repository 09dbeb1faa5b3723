/*
 * Document type declaration event giving its raw text, its processed form, its notations and its
 * entities.
 */
package com.selvitix.organizer.javax.xml.stream.events;

import java.util.List;

public interface DTD extends XMLEvent {

  public String getDocumentTypeDeclaration();

  public Object getProcessedDTD();

  public List getNotations();

  public List getEntities();
}
