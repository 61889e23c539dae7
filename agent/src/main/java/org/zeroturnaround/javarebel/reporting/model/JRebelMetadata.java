package org.zeroturnaround.javarebel.reporting.model;

/**
 * What reporting messages say about the agent itself.
 */
public class JRebelMetadata {

  public final String core;
  public final String version;
  public final String logLevel;
  public final String build;

  public JRebelMetadata(String core, String version, String logLevel, String build) {
    this.core = core;
    this.version = version;
    this.logLevel = logLevel;
    this.build = build;
  }
}
