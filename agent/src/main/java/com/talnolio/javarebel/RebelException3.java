package com.talnolio.javarebel;

/**
 * Checked failure of a cipher transform.
 */
public class RebelException3 extends Exception {

  public RebelException3() {
    super();
  }

  public RebelException3(String msg) {
    super(msg);
  }
}
