/*
 * Contract for objects from which an attached object can be removed.
 */
package org.zeroturnaround.javarebel.jboss7.as.contracts;

public interface JrAttachable {
  void removeAttachment(Object attachedObject);
}
