/*
 * Keeps one status for the whole JVM in static fields. statusChanged stores the new status and
 * then notifies a snapshot of the listeners, and isInitialized stays false until the first status
 * arrives.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last licence status that the IDE reported and tells the listeners of each change.
 */
public class Watcher {

  public interface Listener {
    void licenseStatusChanged(LicensingStatus status);
  }

  private static final List<Listener> listeners = new ArrayList<Listener>();
  private static volatile LicensingStatus lastStatus;

  public static boolean isInitialized() {
    return lastStatus != null;
  }

  public static LicensingStatus getLastLicensingStatus() {
    return lastStatus;
  }

  public static void statusChanged(LicensingStatus status) {
    Listener[] current;
    // The status and the listener snapshot are taken under one lock, so a listener added meanwhile
    // either is in this snapshot or is added after lastStatus already holds the new value.
    synchronized (listeners) {
      lastStatus = status;
      current = listeners.toArray(new Listener[0]);
    }
    // Notified outside the lock and from the copy, so a listener that adds or removes listeners
    // does not change this round.
    for (Listener l : current) {
      l.licenseStatusChanged(status);
    }
  }

  public static void listenForLicenseChange(Listener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public static void removeLicenseChangeListener(Listener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }
}
