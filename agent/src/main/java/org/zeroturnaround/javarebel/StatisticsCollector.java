package org.zeroturnaround.javarebel;

/**
 * Collects usage statistics reported by the integrations.
 */
public interface StatisticsCollector {

  /**
   * Records the version of a framework found in use.
   *
   * @param framework the framework name, for example <code>spring-aop</code>
   * @param version the detected version
   */
  void addFrameworkStatisticsItem(String framework, String version);
}
