/*
 * Splits text such as a=1;b="x;y";c into KeyValuePair entries. parsePairs keeps the input, the
 * cursor and the current token bounds in fields, so one instance must not be used by two parses at
 * once. Keys are read with readUntil and values with readQuotedUntil. extractToken trims each
 * token and, for values, strips a surrounding pair of quotes.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * The class <code>ParameterParser</code> is used for small parsers
 * which take a stream of characters as an input and convert
 * it into a list of parameters.
 */

public class ParameterParser {
  private char[] input       = null;
  private int    position    = 0;
  private int    limit       = 0;
  private int    tokenStart  = 0;
  private int    tokenEnd    = 0;

  private boolean hasMore()  {
    return position < limit;
  }

  /**
   * Works on tokenStart and tokenEnd in place. It removes surrounding whitespace, then one pair of
   * quotes when quoted is true and the token has at least two characters.
   */
  private String extractToken(boolean quoted)  {
    // Trim leading white spaces
    while ((tokenStart < tokenEnd) &&
           (Character.isWhitespace(input[tokenStart]))) {
      tokenStart++;
    }
    // Trim trailing white spaces
    while ((tokenEnd > tokenStart) &&
           (Character.isWhitespace(input[tokenEnd - 1]))) {
      tokenEnd--;
    }
    // Strip away quotes if necessary
    if ((quoted) && (((tokenEnd - tokenStart) >= 2)  &&
                (input[tokenStart]   == '"')  &&
                (input[tokenEnd - 1] == '"')))  {
      tokenStart++;
      tokenEnd--;
    }

    // Return key or value
    String result = null;
    if (tokenEnd >= tokenStart)  {
      result = new String(input, tokenStart, tokenEnd - tokenStart);
    }
    return result;
  }

  private boolean containsChar(char ch, char[] set)  {
    boolean result = false;
    for (int i = 0; i < set.length; i++)  {
      if (ch == set[i])  {
        result = true;
        break;
      }
    }
    return result;
  }

  private String readUntil(char[] terminators)  {
    tokenStart = position;
    tokenEnd   = position;

    while ((hasMore()) && (!containsChar(input[position], terminators)))  {
      tokenEnd++;
      position++;
    }
    return extractToken(false);
  }

  /**
   * A separator inside double quotes does not end the value. A backslash makes the next quote
   * literal, and "\\" cancels itself, but the backslashes stay in the result.
   */
  private String readQuotedUntil(char[] terminators)  {
    tokenStart = position;
    tokenEnd   = position;
    boolean quoted  = false;
    boolean escaped = false;

    while (hasMore())  {
      char ch = input[position];
      if ((!quoted) && containsChar(ch, terminators))
        break;
      if (!escaped && ch == '\"')
        quoted = !quoted;
      escaped = !escaped && ch == '\\';
      tokenEnd++;
      position++;
    }
    return extractToken(true);
  }

  public List parsePairs(String pairs, char separator)  {
    return (pairs == null) ?
      new ArrayList() : parsePairs(pairs.toCharArray(), separator);
  }

  public List parsePairs(char[] pairs, char separator)  {
    return (pairs == null) ?
      new ArrayList() : parsePairs(pairs, 0, pairs.length, separator);
  }

  /**
   * Parses only the range from position up to limit.
   */
  public List parsePairs(char[] pairs, int position, int limit, char separator)  {
    List parameters = new ArrayList();

    if (pairs == null)
      return parameters;

    this.input    = pairs;
    this.position = position;
    this.limit    = limit;

    // Loop through all the parameters
    String key   = null;
    String value = null;
    while (hasMore())  {
      // The key stops at '=' or at the separator, so "c;" yields key "c" with a null value.
      key   = readUntil(new char[] { '=', separator });
      value = null;
      // If current char is '=', read value
      if (hasMore() && (input[this.position] == '=')) {
        this.position++;
        value = readQuotedUntil(new char[] { separator });
      }
      // If current character is separator move one character forward
      if (hasMore() && (input[this.position] == separator))
        this.position++;
      // An empty key with no value, as in ";;", is skipped. For "a=1; b=\"x;y\"; c" with ';' the
      // result is (a,"1"), (b,"x;y"), (c,null).
      if ((key != null) && (!key.equals("") || (value != null)))
        parameters.add(new KeyValuePair(key, value));
    }
    return parameters;
  }
}
