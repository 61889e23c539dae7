/*
 * Wraps text to a maximum line width by breaking at spaces. A single word longer than the width is
 * either split or left whole, depending on wrapLongWords.
 */
package com.talnolio.javarebel;

public class TextWrapper {
  
  public static String wrapText(String text, int wrapLength) {
    return wrapText(text, wrapLength, null, false);
  }

  /**
   * For "hello world foo" at width 7, the space at index 5 gives "hello", then the one at 11 gives
   * "world", and "foo" is short enough to pass through. Each line break replaces one space. A
   * width below 1 is treated as 1, and null text returns null.
   */
  public static String wrapText(String text, int wrapLength, String newLineStr, boolean wrapLongWords) {
    if (text == null) return null;
    
    if (newLineStr == null) newLineStr = TextDefaults.LINE_SEPARATOR;
    if (wrapLength < 1) wrapLength = 1;
    
    int inputLineLength = text.length();
    int offset = 0;
    StringBuffer wrappedLine = new StringBuffer(inputLineLength + 32);
    
    while (inputLineLength - offset > wrapLength) {
      // Spaces at the start of a new line are skipped instead of being emitted.
      if (text.charAt(offset) == ' ') {
        offset++;
        continue;
      }
      // The search starts at offset plus the width, so a line can be exactly wrapLength characters
      // long.
      int spaceToWrapAt = text.lastIndexOf(' ', wrapLength + offset);

      if (spaceToWrapAt >= offset) {
        wrappedLine.append(text.substring(offset, spaceToWrapAt));
        wrappedLine.append(newLineStr);
        offset = spaceToWrapAt + 1;
      }
      else {
        if (wrapLongWords) {
          wrappedLine.append(text.substring(offset, wrapLength + offset));
          wrappedLine.append(newLineStr);
          offset += wrapLength;
        }
        else {
          // When long words are not split, the line runs on to the next space, or to the end of
          // the text if there is none.
          spaceToWrapAt = text.indexOf(' ', wrapLength + offset);
          if (spaceToWrapAt >= 0) {
            wrappedLine.append(text.substring(offset, spaceToWrapAt));
            wrappedLine.append(newLineStr);
            offset = spaceToWrapAt + 1;
          } 
          else {
            wrappedLine.append(text.substring(offset));
            offset = inputLineLength;
          }
        }
      }
    }
    
    // Whatever is left in line is short enough to just pass through
    wrappedLine.append(text.substring(offset));

    return wrappedLine.toString();
  }

}
