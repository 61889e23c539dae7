/*
 * Reads the promotion-notification shown and clicked preferences into a new string map for stats
 * reporting.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class XRebelUtil {

  public static final String XREBEL_PROMOTION_SHOWN_KEY = "promotion.xrebel-notification.shown";
  public static final String XREBEL_PROMOTION_CLICKED_KEY = "promotion.xrebel-notification.clicked";


   /**
    * Each key is added only when a value is stored, with no default, so the map may be empty.
    */
   public static Map<String, String> getXRebelStats(Preferences preferences) {
     Map<String, String> map = new HashMap<String, String>();
     PreferencesReaderUtil.fillMapIfPresent(map, preferences, XREBEL_PROMOTION_CLICKED_KEY);
     PreferencesReaderUtil.fillMapIfPresent(map, preferences, XREBEL_PROMOTION_SHOWN_KEY);
     return map;
   }

}
