/*
 * Supplies the support form's initial state: log-level text and tooltip, log files, a prefilled
 * comment and email, and whether logs are attached by default.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface SupportFormInfoProvider {
  @NotNull
  String getCurrentJRebelLogLevel();

  @NotNull
  String getTooltipHowToChangeLogLevel();

  @NotNull
  File[] getLogFiles();

  @NotNull
  String getCommentText();

  @NotNull
  String getEmail();

  boolean doSendLogs();
}
