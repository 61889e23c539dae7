package com.talnolio.javarebel;

/**
 * Text defaults of the running JVM.
 */
class TextDefaults {

  static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
