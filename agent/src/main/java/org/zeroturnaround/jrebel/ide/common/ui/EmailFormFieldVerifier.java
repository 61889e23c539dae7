package org.zeroturnaround.jrebel.ide.common.ui;

import java.util.regex.Pattern;

/**
 * Checks an e-mail form field: one '@', no blanks, and a dot inside the domain part.
 */
public class EmailFormFieldVerifier {

  private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");

  public boolean isValid(String text) {
    return text != null && EMAIL.matcher(text).matches();
  }
}
