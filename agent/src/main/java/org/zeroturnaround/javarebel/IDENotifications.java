package org.zeroturnaround.javarebel;

/**
 * The IDE notifications API.
 */
public interface IDENotifications {

  /**
   * Sends a new IDE notification.
   */
  public abstract void notify(String header, String message, String tip, String icon);
}
