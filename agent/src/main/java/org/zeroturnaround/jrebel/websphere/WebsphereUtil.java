/*
 * Probes a class loader for the EJB metadata orchestrator class, treating a ClassNotFoundException
 * as absence; hasNoEJBOrchestrator just negates that probe.
 */
package org.zeroturnaround.jrebel.websphere;

public class WebsphereUtil {

  public static boolean hasNoEJBOrchestrator(ClassLoader cl) {
    return !hasEJBOrchestrator(cl);
  }

  public static boolean hasEJBOrchestrator(ClassLoader cl) {
    try {
      cl.loadClass("com.ibm.ws.metadata.ejb.EJBMDOrchestrator");
      return true;
    } catch (ClassNotFoundException ignore) {
      return false;
    }
  }

}
