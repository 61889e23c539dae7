package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Decides before sending whether a message is dropped.
 */
public abstract class MetricsFilter {

  protected abstract boolean shouldDiscardMessage(ReportMessage message);
}
