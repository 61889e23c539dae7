package com.talnolio.javarebel;

/**
 * The class bytes declare another class than the one that was asked for.
 */
public class ClassNameMismatchException extends RuntimeException {

  private final String wrongName;

  public ClassNameMismatchException(String expectedName, String wrongName) {
    super("expected class " + expectedName + " but the class file declares " + wrongName);
    this.wrongName = wrongName;
  }

  public String getWrongName() {
    return wrongName;
  }
}
