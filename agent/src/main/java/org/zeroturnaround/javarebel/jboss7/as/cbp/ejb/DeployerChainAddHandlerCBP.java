/*
 * Adds code before addDeploymentProcessor that turns the phase and priority into one ordering
 * number and registers the processor with Jboss7EjbReloader under it; the original registration
 * then proceeds.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.helpers.ejb.Jboss7EjbReloader;

/**
 * Intercepts DeploymentUnitProcessor registrations and registers them with {@link Jboss7EjbReloader},
 * ordered by phase; processors of the CLEANUP phase are skipped.
 */
public class DeployerChainAddHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossUtil.importPluginPackages(cp);
    cp.importPackage("org.jboss.as.server.deployment.reflect");
    cp.importPackage("org.jboss.as.server.deployment.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.as.server.deployment");

    // Some versions declare addDeploymentProcessor with an extra leading String parameter
    boolean isJboss610e = false;
    CtMethod addDeploymentProcessor = null;
    // The four-parameter form with a leading String is tried first; when found, the phase,
    // priority and processor are parameters two to four instead of one to three.
    try {
      CtClass[] params = new CtClass[]{
          cp.get(String.class.getName()),
          cp.get("org.jboss.as.server.deployment.Phase"),
          cp.get(int.class.getName()),
          cp.get("org.jboss.as.server.deployment.DeploymentUnitProcessor")};
      addDeploymentProcessor = ctClass.getDeclaredMethod("addDeploymentProcessor", params);
      isJboss610e = true;
    } catch (NotFoundException e) {
      // The fallback takes the first method named addDeploymentProcessor, whatever its parameters.
      addDeploymentProcessor = ctClass.getDeclaredMethod("addDeploymentProcessor");
    }

    // Each phase adds a power-of-ten offset to the priority, so later phases sort after earlier
    // ones as long as each priority stays below the gap to the next offset. A phase not listed
    // keeps its raw priority. Example: INSTALL with priority 1200 gives 100001200. CLEANUP sets
    // -1, and only a positive order is registered.
    addDeploymentProcessor.insertBefore(
        "int order = $" + (isJboss610e ? 3 : 2) + ";" + 
        "if(Phase.STRUCTURE.equals($" + (isJboss610e ? 2 : 1) + ")){" +
        "" +
        "} else if(Phase.PARSE.equals($" + (isJboss610e ? 2 : 1) + ")){" +
        "  order += 10000;" +
        "}else if(Phase.DEPENDENCIES.equals($" + (isJboss610e ? 2 : 1) + ")){" +
        "  order+=100000;" +
        "}else if(Phase.CONFIGURE_MODULE.equals($" + (isJboss610e ? 2 : 1) + ")){" +
        "  order += 1000000;" +
        "}else if(Phase.POST_MODULE.equals($" + (isJboss610e ? 2 : 1) + ")){" +
        "  order += 10000000;" +
        "}else if(Phase.INSTALL.equals($" + (isJboss610e ? 2 : 1) + ")){" +
        "  order += 100000000;" +
        "}else if(Phase.CLEANUP.equals($" + (isJboss610e ? 2 : 1) + ")){" +
        "  order = -1;" +
        "}" +
        "if(order > 0)" +
        Jboss7EjbReloader.class.getName() + ".register($" + (isJboss610e ? 2 : 1) + ", order, (DeploymentUnitProcessor) $" + (isJboss610e ? 4 : 3) + ");");
  }
}
