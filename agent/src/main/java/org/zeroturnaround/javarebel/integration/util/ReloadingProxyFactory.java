/*
 * Wraps an object in a JDK dynamic proxy whose calls go through ReloadingMethodHandler to a target
 * that is rebuilt on change.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Proxy;

public class ReloadingProxyFactory {

  public static Object wrap(Object target, ReloadingProxyFactory.Builder builder, UpToDate up2date) {
    Class thisclass = target.getClass();
    // getInterfaces returns only the interfaces declared directly on the target's class, so
    // inherited ones are not on the proxy.
    Object proxy = Proxy.newProxyInstance(thisclass.getClassLoader(), thisclass.getInterfaces(),
            new ReloadingMethodHandler(target, builder, up2date));

    return proxy;
  }

  /**
   * Builds a new target when the old one is out of date.
   */
  public interface Builder {
    public Object __buildTarget() throws Throwable;
  }

  public interface UpToDate {
    /**
     * true means the target must be rebuilt before the call proceeds.
     */
    public boolean updated();
  }
}
