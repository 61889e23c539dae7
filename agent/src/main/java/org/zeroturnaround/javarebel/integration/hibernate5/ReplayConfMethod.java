package org.zeroturnaround.javarebel.integration.hibernate5;

import java.lang.reflect.Method;

/**
 * A recorded configuration method call; build is true for the call that builds the session
 * factory, whose result a replay returns.
 */
class ReplayConfMethod {
  final Method method;
  final boolean build;
  private final Object[] args;

  ReplayConfMethod(Method method, Object[] args) {
    this.method = method;
    this.args = args;
    this.build = method.getName().startsWith("buildSessionFactory");
  }

  Object run(Object target) throws Exception {
    method.setAccessible(true);
    return method.invoke(target, args);
  }
}
