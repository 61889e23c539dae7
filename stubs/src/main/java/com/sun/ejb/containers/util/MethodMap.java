// Stand-in for GlassFish's com.sun.ejb.containers.util.MethodMap: a final map from bean methods to their
// invocation info (UnfinalCBP drops final, BaseContainerCBP puts a proxy of it in front of the container's map).
package com.sun.ejb.containers.util;

import java.util.HashMap;
import java.util.Map;

public final class MethodMap extends HashMap {

  public MethodMap(Map methodMap) {
    super(methodMap);
  }
}
