package org.zeroturnaround.javarebel;

/**
 * Factory to obtain the {@link StatisticsCollector} instance.
 */
public class StatisticsCollectorFactory {

  private static final StatisticsCollector INSTANCE = new DefaultStatisticsCollector();

  public static StatisticsCollector getInstance() {
    return INSTANCE;
  }

  /**
   * Stores framework items in the {@link PluginStatisticsCollector}, keyed by framework name.
   */
  static class DefaultStatisticsCollector implements StatisticsCollector {

    public void addFrameworkStatisticsItem(String framework, String version) {
      PluginStatisticsCollectorFactory.getInstance().addStatisticsItem(framework, version);
    }
  }
}
