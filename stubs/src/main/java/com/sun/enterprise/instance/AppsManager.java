// Stand-in for GlassFish 2's com.sun.enterprise.instance.AppsManager: only getAppDescriptor, which AppsManagerCBP
// patches (the descriptor of a deployed application by its name).
package com.sun.enterprise.instance;

import java.util.HashMap;
import java.util.Map;

public class AppsManager {

  private final Map descriptors = new HashMap();

  public Object getAppDescriptor(String appId) {
    return descriptors.get(appId);
  }
}
