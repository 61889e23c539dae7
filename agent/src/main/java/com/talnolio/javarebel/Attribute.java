package com.talnolio.javarebel;

/**
 * A class, field or method attribute that the sinks do not model (a non-standard attribute of the
 * class file). It is carried from the reader to the writer unchanged.
 */
public class Attribute {

  public final String type;

  /**
   * The reader's own form of the attribute, written back as it was read.
   */
  final Object content;

  Attribute(String type, Object content) {
    this.type = type;
    this.content = content;
  }

  public String toString() {
    return type;
  }
}
