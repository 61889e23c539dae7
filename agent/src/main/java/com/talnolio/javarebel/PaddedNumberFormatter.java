/*
 * Appends a calendar field, read with Calendar.get, as a decimal number left-padded with zeros to
 * at least minDigits characters. Values below 100 are written as two digit characters after the
 * padding, and larger values through Integer.toString.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * Formats zero padded numbers.
 *
 */
class PaddedNumberFormatter implements Formatter {

  private final int calendarField;
  private final int minDigits;

  PaddedNumberFormatter(int calendarField, int minDigits) {
    // minDigits must be at least 3
    if (minDigits < 3) {
      throw new IllegalArgumentException();
    }

    this.calendarField = calendarField;
    this.minDigits = minDigits;
  }

  public int estimateLength() {
    return 4;
  }

  public void appendTo(StringBuffer buffer, Calendar calendar) {
    appendPadded(buffer, calendar.get(calendarField));
  }

  public final void appendPadded(StringBuffer buffer, int value) {
    if (value < 100) {
      // Writes minDigits - 2 zeros before the two digits; e.g. minDigits 3 and value 7: the loop
      // runs once, giving "0" then "0" and "7", so "007".
      for (int i = minDigits; --i >= 2;) {
        buffer.append('0');
      }
      buffer.append((char) (value / 10 + '0'));
      buffer.append((char) (value % 10 + '0'));

    } else {
      int size;
      if (value < 1000) {
        size = 3;
      } else {
        Preconditions.checkTrue(value > -1, "Negative values should not be possible", value);
        size = Integer.toString(value).length();
      }

      // Pads up to minDigits minus the digit count; e.g. minDigits 4 and value 123 give size 3,
      // one zero, and "0123".
      for (int i = minDigits; --i >= size;) {
        buffer.append('0');
      }
      buffer.append(Integer.toString(value));
    }
  }


}
