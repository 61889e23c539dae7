package com.talnolio.javarebel;

/**
 * The class bytes declare another name than the one they were loaded for.
 */
public class ClassNameMismatchException extends RuntimeException {

  private final String wrongName;

  public ClassNameMismatchException(String expectedName, String wrongName) {
    super("Expected class '" + expectedName + "' but the bytes declare '" + wrongName + "'");
    this.wrongName = wrongName;
  }

  public String getWrongName() {
    return wrongName;
  }
}
