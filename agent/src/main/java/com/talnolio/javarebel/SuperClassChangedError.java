/*
 * Signals that a class could not be reloaded because its superclass changed; the message names all
 * three.
 */
package com.talnolio.javarebel;

public class SuperClassChangedError extends Error {

  public SuperClassChangedError(String clazz, String superClazz, String all) {
    super("JRebel: Class '" + clazz+"' superclass was changed from '"+superClazz + "' to '" + all +"' and could not be reloaded!");
  }
}
