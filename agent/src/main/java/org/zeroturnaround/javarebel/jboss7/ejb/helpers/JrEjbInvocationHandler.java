/*
 * Wraps an EJB proxy's invocation handler so that most calls go to the handler of the newest proxy
 * registered for the same component class. Calls whose method name is in a fixed set of identity
 * and EJB handle methods always go to the wrapped handler. Any other call also falls back to the
 * wrapped handler when ProxyRegistry has no newer handler for the class.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.helpers;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class JrEjbInvocationHandler implements InvocationHandler, Serializable {

  private static final long serialVersionUID = 1946555285095057230L;

  InvocationHandler handler;

  Class<?> componentClass;
  /**
   * Shared by all instances and filled once by the static block.
   */
  static Set<String> methods;

  static {
    methods = new HashSet<String>();
    methods.add("equals");
    methods.add("hashCode");
    methods.add("toString");
    methods.add("getPrimaryKey");
    methods.add("getHandle");
    methods.add("isIdentical");
    methods.add("getHomeHandle");
  }

  public JrEjbInvocationHandler(InvocationHandler handler, Class<?> componentClass) {
    super();
    this.handler = handler;
    this.componentClass = componentClass;
  }
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Matches by name only, so every overload with one of these names also stays on the original
    // handler.
    if (!methods.contains(method.getName())) {
      InvocationHandler newInvocationHandler = ProxyRegistry.getProxy(componentClass, proxy);
      if (newInvocationHandler != null) {
        return newInvocationHandler.invoke(proxy, method, args);
      }
    }
    return handler.invoke(proxy, method, args);
  }



}
