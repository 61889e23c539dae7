/*
 * Unchecked exception that carries only a message.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

public class JrException extends RuntimeException {
  public JrException(String msg) {
    super(msg);
  }
}
