package org.zeroturnaround.javarebel.reporting;

/**
 * Kinds of usage reporting messages.
 */
public enum MessageType {
  Activate, Alias, AliasIssue, Configured, Connectivity, Multicast, Register, Reload, Startup, Stats
}
