// Stand-in for GlassFish's com.sun.enterprise.deployment.BundleDescriptor: only the injection info cache that
// BundleDescriptorCBP clears when a class is reloaded.
package com.sun.enterprise.deployment;

import java.util.HashMap;
import java.util.Map;

public class BundleDescriptor {

  protected Map injectionInfos = new HashMap();

  public BundleDescriptor() {
  }
}
