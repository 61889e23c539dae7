/*
 * Wraps a Spring Resource in a dynamic proxy that also implements RebelUrlResource and JrResource,
 * so the class loader and path given to wrap can be read back from it. The Handler sends equals
 * and hashCode to the wrapped resource, unwrapping another such proxy first, answers
 * RebelUrlResource methods itself, and forwards every other call to the wrapped resource.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.helpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.spring.JrResource;
import org.zeroturnaround.javarebel.spring.RebelUrlResource;

public class ResourceWrapper {

  private static final Logger jrLogger = LoggerFactory.getLogger("SpringOrm");

  public static Resource wrap(Resource wrapped, ClassLoader cl, String path) {
    // The stop watch is stopped in the finally block even when proxy creation throws.
    StopWatch sw = jrLogger.createStopWatch("ResourceWrapper");
    try {
      return (Resource)Proxy.newProxyInstance(wrapped.getClass().getClassLoader(), new Class[] {Resource.class, RebelUrlResource.class, JrResource.class}, new Handler(wrapped, cl, path));
    } finally {
      sw.stop();
    }
  }

  private static class Handler implements InvocationHandler, RebelUrlResource {

    private final Resource wrapped;

    private final ClassLoader cl;

    private final String path;

    Handler(Resource wrapped, ClassLoader cl, String path) {
      this.path = path;
      this.cl = cl;
      this.wrapped = wrapped;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getName().equals("equals") && args.length == 1) {
        // compare against the underlying resource of another wrapper
        Object other = args[0];
        // Treats any RebelUrlResource argument as a proxy built by wrap, so its Handler holds the
        // resource to compare against.
        if (args[0] instanceof RebelUrlResource) {
          other = ((Handler) Proxy.getInvocationHandler(args[0])).wrapped;
        }
        return Boolean.valueOf(wrapped.equals(other));
      } else if (method.getName().equals("hashCode")) {
        return new Integer(wrapped.hashCode());
      } else {
        try {
          // RebelUrlResource methods return this handler's stored values.
          if (RebelUrlResource.class.equals(method.getDeclaringClass())) {
            return method.invoke(this, args);
          } else {
            return method.invoke(wrapped, args);
          }
        } catch (InvocationTargetException e) {
          // Rethrows the target's own exception rather than the reflection wrapper.
          throw e.getCause();
        }
      }
    }

    public ClassLoader jrGetClassLoader() {
      return cl;
    }

    public String jrGetPath() {
      return path;
    }

  }
}
