package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String handling facilities.
 */
abstract class Strings {
  /**
   * Null gives null; an empty collection gives an empty array.
   */
  public static String[] toStringArray(Collection data) {
    if (data == null) {
      return null;
    }
    return (String[])data.toArray(new String[data.size()]);
  }

  /**
   * Splits a String at any of the given delimiter characters, trimming the tokens and dropping
   * empty ones.
   * 
   * @param  input the String to split
   * @param  delimiter the delimiter characters
   * @return an array of the tokenized string
   */
  public static String[] split(String input, String delimiter) {
    return splitAndTrim(input, delimiter, true, true);
  }

  /**
   * Each character of delimiters separates tokens. With removeFalsey, tokens that are empty after
   * trimming are dropped. Example: "a, ,b" with "," gives ["a", "b"]. Null input gives null.
   */
  public static String[] splitAndTrim(String input, String delimiters, boolean doTrim,
      boolean removeFalsey) {
    if (input == null) {
      return null;
    }
    StringTokenizer st = new StringTokenizer(input, delimiters);
    List lines = new ArrayList();
    while (st.hasMoreTokens()) {
      String line = st.nextToken();
      if (doTrim) {
        line = line.trim();
      }
      if (!removeFalsey || line.length() > 0) {
        lines.add(line);
      }
    }
    return toStringArray(lines);
  }

}
