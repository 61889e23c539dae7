package org.zeroturnaround.javarebel.spring.handlermethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the mappings that a handler method mapping registered per controller class, and tells whether
 * a changed class needs the mappings rebuilt: it is a new controller, or a rescan of it gives other
 * mappings, or one of its handler methods changed.
 */
public class HandlerMethodReloader {

  private final JrAbstractHandlerMethodMapping mapping;
  private final Map controllers = new HashMap();
  private Set rescanned;

  public HandlerMethodReloader(JrAbstractHandlerMethodMapping mapping) {
    this.mapping = mapping;
  }

  public synchronized void reset() {
    controllers.clear();
  }

  /**
   * Mappings registered outside a detection of a controller class (no class) are not tracked.
   */
  public synchronized void registerController(Class controllerClass, Object mappingInfo) {
    if (controllerClass == null) {
      return;
    }
    Set mappings = (Set) controllers.get(controllerClass);
    if (mappings == null) {
      mappings = new HashSet();
      controllers.put(controllerClass, mappings);
    }
    mappings.add(mappingInfo);
  }

  public synchronized void onRegisterHandlerMethod(Object mappingInfo) {
    if (rescanned != null) {
      rescanned.add(mappingInfo);
    }
  }

  public synchronized boolean shouldReload(Class clazz) {
    Set mappings = (Set) controllers.get(clazz);
    if (mappings == null) {
      return mapping.jrIsController(clazz);
    }
    rescanned = new HashSet();
    try {
      mapping.jrRescanMappingInfos(clazz);
      if (!rescanned.equals(mappings)) {
        return true;
      }
    } finally {
      rescanned = null;
    }
    Map handlerMethods = mapping.jrGetHandlerMappings();
    for (Iterator i = mappings.iterator(); i.hasNext();) {
      Object handlerMethod = handlerMethods.get(i.next());
      if (handlerMethod instanceof JrHandlerMethod && ((JrHandlerMethod) handlerMethod).jrShouldReload(clazz)) {
        return true;
      }
    }
    return false;
  }

  public synchronized Collection getAllTrackedClasses() {
    return new ArrayList(controllers.keySet());
  }
}
