/*
 * Lets the reloader remove an attachment from a deployment unit by key.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

public interface JrAttachable {
  void removeAttachment(Object key);
}
