/*
 * A serializable value object carrying the comment, email and files collected by the support form
 * to SupportDataSender.
 */
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class SupportFormData implements Serializable {
  private static final long serialVersionUID = -1986879186144175155L;

  private final String comment;
  private final String email;
  private final File[] files;


  /**
   * Stores the array as given, but getFiles hands out copies, so callers cannot replace stored
   * entries.
   */
  SupportFormData(@NotNull String comment, @NotNull String email, @NotNull File[] files) {
    this.comment = comment;
    this.email = email;
    this.files = files;
  }

  @NotNull
  public String getComment() {
    return comment;
  }

  @NotNull
  public String getEmail() {
    return email;
  }

  @NotNull
  public File[] getFiles() {
    return files.clone();
  }
}
