package org.zeroturnaround.jrebel.ide.common.utils;

/**
 * JSON string helpers for the support upload, which reads the backend's answers without a JSON
 * library.
 */
public class StringUtils {

  /**
   * Escapes text for use inside a JSON string literal.
   */
  public static String escapeJSON(String text) {
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '\b': sb.append("\\b"); break;
        case '\f': sb.append("\\f"); break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  /**
   * Reverses the escapes of a JSON string literal's content.
   */
  public static String unescapeJSON(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c != '\\' || i + 1 == text.length()) {
        sb.append(c);
        continue;
      }
      char e = text.charAt(++i);
      switch (e) {
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 't': sb.append('\t'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'u':
          sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
          i += 4;
          break;
        default: sb.append(e);
      }
    }
    return sb.toString();
  }

  /**
   * Returns the raw text of a field of the top-level JSON object: a string's content still
   * escaped, any other value as written (an object with its braces); null if the field is absent.
   */
  public static String extractJSONField(String name, String json) {
    int i = skipBlanks(json, 0);
    if (i >= json.length() || json.charAt(i) != '{') {
      return null;
    }
    i++;
    while (true) {
      i = skipBlanks(json, i);
      if (i >= json.length() || json.charAt(i) != '"') {
        return null;
      }
      int keyEnd = endOfValue(json, i);
      String key = unescapeJSON(json.substring(i + 1, keyEnd - 1));
      i = skipBlanks(json, keyEnd);
      if (i >= json.length() || json.charAt(i) != ':') {
        return null;
      }
      int start = skipBlanks(json, i + 1);
      int end = endOfValue(json, start);
      if (key.equals(name)) {
        return json.charAt(start) == '"' ? json.substring(start + 1, end - 1) : json.substring(start, end).trim();
      }
      i = skipBlanks(json, end);
      if (i >= json.length() || json.charAt(i) != ',') {
        return null;
      }
      i++;
    }
  }

  private static int skipBlanks(String s, int i) {
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
      i++;
    }
    return i;
  }

  /**
   * @return the index just past the value that starts at i
   */
  private static int endOfValue(String s, int i) {
    int depth = 0;
    boolean inString = false;
    for (; i < s.length(); i++) {
      char c = s.charAt(i);
      if (inString) {
        if (c == '\\') {
          i++;
        } else if (c == '"') {
          inString = false;
          if (depth == 0) {
            return i + 1;
          }
        }
      } else if (c == '"') {
        inString = true;
      } else if (c == '{' || c == '[') {
        depth++;
      } else if (c == '}' || c == ']') {
        if (depth == 0) {
          return i;
        }
        if (--depth == 0) {
          return i + 1;
        }
      } else if (c == ',' && depth == 0) {
        return i;
      }
    }
    return i;
  }
}
