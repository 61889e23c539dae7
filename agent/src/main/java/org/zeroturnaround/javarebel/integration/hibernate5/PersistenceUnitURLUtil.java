package org.zeroturnaround.javarebel.integration.hibernate5;

import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Per-thread switches used by the code that the scanner CBPs inject into Hibernate's archive scanning.
 * While the original-URL monitor is on, a parsed persistence.xml reports the root URL it was given
 * before the agent replaced it; while the scan-disable monitor is on, unlisted classes of the root
 * are not detected.
 */
public class PersistenceUnitURLUtil {

  private static final Logger log = LoggerFactory.getLogger("Hibernate");

  private static final ThreadLocal<int[]> originalURLMonitor = new ThreadLocal<int[]>();
  private static final ThreadLocal<int[]> scanDisableMonitor = new ThreadLocal<int[]>();

  public static void enterOriginalURLMonitor() {
    enter(originalURLMonitor);
  }

  public static void exitOriginalURLMonitor() {
    exit(originalURLMonitor);
  }

  public static boolean isActiveOriginalURLMonitor() {
    return isActive(originalURLMonitor);
  }

  public static void enterScanDisableMonitor() {
    enter(scanDisableMonitor);
  }

  public static void exitScanDisableMonitor() {
    exit(scanDisableMonitor);
  }

  public static boolean isActiveScanDisableMonitor() {
    return isActive(scanDisableMonitor);
  }

  /**
   * The persistence unit had no root URL of its own (the one scanned was put in by the agent): the
   * classes found there must not be added to the unit as unlisted classes.
   */
  public static boolean checkForRootURLScanningBug(URL originalURL, Object archiveDescriptor) {
    if (originalURL == null) {
      log.info("Persistence unit has no root URL of its own, not detecting classes of {}", archiveDescriptor);
      return true;
    }
    return false;
  }

  private static void enter(ThreadLocal<int[]> monitor) {
    int[] depth = monitor.get();
    if (depth == null) {
      depth = new int[1];
      monitor.set(depth);
    }
    depth[0]++;
  }

  private static void exit(ThreadLocal<int[]> monitor) {
    int[] depth = monitor.get();
    if (depth != null && --depth[0] <= 0) {
      monitor.remove();
    }
  }

  private static boolean isActive(ThreadLocal<int[]> monitor) {
    int[] depth = monitor.get();
    return depth != null && depth[0] > 0;
  }
}
