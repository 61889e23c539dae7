/*
 * A RebelException3 subtype, created with or without a message.
 */
package com.talnolio.javarebel;

public class TransformFailure extends RebelException3 {

  public TransformFailure() {
    super();
  }

  public TransformFailure(String msg) {
    super(msg);
  }
}
