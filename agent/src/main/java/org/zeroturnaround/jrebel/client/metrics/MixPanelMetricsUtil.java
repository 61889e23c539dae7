/*
 * Swaps the two known public hosts for their staging counterparts when the configuration asks for
 * test storage, and otherwise returns the host unchanged.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class MixPanelMetricsUtil {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(MixPanelMetricsUtil.class);
  /**
   * Read once at class load, so changing the test-storage setting later does not affect
   * translateToStagingHost.
   */
  private static final boolean useTestMetrics = RebelConf.useTestStorage();


  public static String translateToStagingHost(String host) {
    if (!useTestMetrics)
      return host;
    if ("vendor.example".equals(host))
      return "www-staging.vendor.example";
    if ("headless.vendor.example".equals(host))
      return "headless-staging.vendor.example";
    return host;
  }

}
