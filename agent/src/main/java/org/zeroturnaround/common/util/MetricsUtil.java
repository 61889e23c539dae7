package org.zeroturnaround.common.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Formatting shared by the usage reports.
 */
public class MetricsUtil {

  /**
   * UTC time without zone suffix or milliseconds, as the reports carry dates: 0 gives "1970-01-01T00:00:00".
   */
  public static String toMixPanelDateFormat(long timeMillis) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(timeMillis);
  }
}
