package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.javarebel.integration.weblogic.CompilerInvokerCBP;

/**
 * OC4J compiles the wrappers of an EJB package against the deployment's class path; the rebel.xml
 * class directories are put in front of it, as for WebLogic's compiler.
 */
public class EJBPackageDeploymentCBP extends CompilerInvokerCBP {
}
