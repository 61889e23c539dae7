package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * A part of a date pattern that prints one calendar value.
 */
interface Formatter {

  int estimateLength();

  void appendTo(StringBuffer buffer, Calendar calendar);
}
