/*
 * Formats a Calendar's total UTC offset, zone plus daylight saving, as a sign, two hour digits and
 * two minute digits, with an optional colon between them. Two shared instances cover both styles.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

class OffsetFormatter implements OffsetPrinter {
  static final OffsetFormatter withColon = new OffsetFormatter(true);
  static final OffsetFormatter withoutColon = new OffsetFormatter(false);
  
  final boolean useColon;
  
  OffsetFormatter(boolean useColon) {
    this.useColon = useColon;
  }

  public int estimateLength() {
    // Five is the length without the colon, for example "+0530", and the colon form is one
    // character longer.
    return 5;
  }

  public void appendOffset(StringBuffer buffer, Calendar c) {
    int offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);

    if (offset < 0) {
      buffer.append('-');
      offset = -offset;
    }
    else {
      buffer.append('+');
    }

    // For +5:30 the offset is 19800000 ms, so hrs is 5 and mins is 330 - 300 = 30, giving "+05:30"
    // or "+0530".
    int hrs = offset / 3600000;
    buffer.append((char) (hrs / 10 + '0'));
    buffer.append((char) (hrs % 10 + '0'));

    if (useColon) buffer.append(':');

    int mins = (offset / 60000) - (60 * hrs);
    buffer.append((char) (mins / 10 + '0'));
    buffer.append((char) (mins % 10 + '0'));
  }

}
