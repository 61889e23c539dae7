package org.zeroturnaround.javarebel.spring;

/**
 * Tells the patched Spring classes whether the current thread is inside a reload.
 */
public class SpringReloadInfo {

  private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
    protected int[] initialValue() {
      return new int[1];
    }
  };

  public static void reloadStarted() {
    depth.get()[0]++;
  }

  public static void reloadEnded() {
    int[] d = depth.get();
    if (d[0] > 0) {
      d[0]--;
    }
  }

  public static boolean isReloading() {
    return depth.get()[0] > 0;
  }

  /**
   * Whether bean definitions are being read again by a reload on this thread.
   */
  public static boolean isInXmlBeanDefinitionManagerKey() {
    return isReloading();
  }
}
