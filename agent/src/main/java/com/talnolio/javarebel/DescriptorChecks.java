package com.talnolio.javarebel;

/**
 * Checks the form of type descriptors before they reach a sink.
 */
final class DescriptorChecks {

  private DescriptorChecks() {
  }

  /**
   * Checks that desc is exactly one field type descriptor ("I", "[J", "Ljava/lang/String;"), or
   * "V" where canBeVoid is set.
   */
  static void checkDesc(String desc, boolean canBeVoid) {
    if (desc == null || checkDesc(desc, 0, canBeVoid) != desc.length()) {
      throw new IllegalArgumentException("Invalid descriptor: " + desc);
    }
  }

  /**
   * Returns the index after the descriptor that starts at start.
   */
  private static int checkDesc(String desc, int start, boolean canBeVoid) {
    if (start >= desc.length()) {
      throw new IllegalArgumentException("Invalid descriptor: " + desc);
    }
    switch (desc.charAt(start)) {
      case 'V':
        if (!canBeVoid) {
          throw new IllegalArgumentException("Invalid descriptor: " + desc);
        }
        return start + 1;
      case 'Z':
      case 'C':
      case 'B':
      case 'S':
      case 'I':
      case 'F':
      case 'J':
      case 'D':
        return start + 1;
      case '[':
        int i = start + 1;
        while (i < desc.length() && desc.charAt(i) == '[') {
          i++;
        }
        return checkDesc(desc, i, false);
      case 'L':
        int end = desc.indexOf(';', start);
        if (end == -1 || end - start < 2) {
          throw new IllegalArgumentException("Invalid descriptor: " + desc);
        }
        for (int j = start + 1; j < end; j++) {
          char c = desc.charAt(j);
          if (c == '.' || c == '[' || c == '<' || c == '>') {
            throw new IllegalArgumentException("Invalid descriptor: " + desc);
          }
        }
        return end + 1;
      default:
        throw new IllegalArgumentException("Invalid descriptor: " + desc);
    }
  }
}
