package org.zeroturnaround.javarebel.hibernate;

import java.lang.reflect.Method;

/**
 * What the patched Hibernate Configuration tells about each configuration call it makes, so the
 * calls can be replayed later; see ConfigurationCBP.
 */
public interface CommonReplayRecorder {
  void methodEnter(Method method, Object[] args);

  /**
   * Exit of a void method.
   */
  Object methodExit();

  /**
   * Exit of a method that returned ret; returns ret.
   */
  Object methodExit(Object ret);
}
