package org.zeroturnaround.javarebel.spring.handlermethod;

/**
 * Per-thread state of a handler method mapping while it detects handler methods: the controller class
 * whose methods are being selected, and whether the detection is a rescan of one class (whose mappings
 * are only collected, not registered).
 */
public class HandlerMethodHelper {

  private final ThreadLocal controllerClass = new ThreadLocal();
  private final ThreadLocal rescanning = new ThreadLocal();

  public void setControllerClass(Class clazz) {
    controllerClass.set(clazz);
  }

  public Class getControllerClass() {
    return (Class) controllerClass.get();
  }

  public void cleanup() {
    controllerClass.remove();
  }

  public boolean isRescanningMappingInfos() {
    return rescanning.get() != null;
  }

  public void enterRescanMappingsMonitor() {
    rescanning.set(Boolean.TRUE);
  }

  public void exitRescanMappingsMonitor() {
    rescanning.remove();
  }
}
