/*
 * Proxy handler that sends each call to a target, rebuilding the target through a Builder whenever
 * UpToDate reports a change. getTarget is synchronized, so checking, rebuilding and reading the
 * target happen one thread at a time.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.LoggerFactory;

class ReloadingMethodHandler implements InvocationHandler {

  ReloadingMethodHandler(Object target, ReloadingProxyFactory.Builder builder, ReloadingProxyFactory.UpToDate up2date) {
    this.target = target;
    this.builder = builder;
    this.up2date = up2date;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(getTarget(method), args);
    }
    catch (InvocationTargetException e) {
      // Rethrows the target's own exception, so the proxy caller sees it rather than the
      // reflection wrapper.
      throw e.getTargetException();
    }
  }

  public synchronized Object getTarget(Method method) throws Throwable {
    // filtering out methods from Object (equals, hashCode)
    if (!Object.class.equals(method.getDeclaringClass())) {
      // Consulted on every call to a method not declared by Object; a true result triggers a
      // rebuild before the call.
      if (up2date.updated()) {
        try {
          target = builder.__buildTarget();
        }
        catch (Throwable e) {
          // A failed rebuild is only logged, and the previous target stays in use.
          LoggerFactory.getInstance().error(e);
        }
      }
    }
    return target;
  }

  private Object target;
  private final ReloadingProxyFactory.Builder builder;
  private final ReloadingProxyFactory.UpToDate up2date;
}
