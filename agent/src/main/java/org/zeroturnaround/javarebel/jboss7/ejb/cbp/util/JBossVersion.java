/*
 * Returns true, taken to mean JBoss 7.0.0, when the class pool cannot find ResourceRootIndexer,
 * and returns false when it can.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.util;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public class JBossVersion {
  public static boolean isJboss700(ClassPool cp) {
    try {
      cp.get("org.jboss.as.server.deployment.annotation.ResourceRootIndexer");
    } catch (NotFoundException nfe) {
      return true;
    }
    return false;
  }
}
