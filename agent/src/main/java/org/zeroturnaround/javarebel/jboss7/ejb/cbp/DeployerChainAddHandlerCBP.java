/*
 * Hooks addDeploymentProcessor so every processor added to the deployer chain is also reported to
 * Jboss7EjbReloader.register with its phase and a single ordering number. Two method shapes are
 * handled. One is the four-parameter form (String, Phase, int, DeploymentUnitProcessor). The other
 * is whichever method is found by name alone, where phase, priority and processor each sit one
 * position earlier.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;

public class DeployerChainAddHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.server.deployment.reflect");
    cp.importPackage("org.jboss.as.server.deployment.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");

    CtMethod addDeploymentProcessor = null;
    boolean isJboss610e = false;
    // The four-parameter lookup is tried first; on NotFoundException the name-only lookup is used,
    // and that branch assumes the phase-priority-processor argument order.
    try {
      CtClass[] params = new CtClass[]{
          cp.get(String.class.getName()),
          cp.get("org.jboss.as.server.deployment.Phase"),
          cp.get(int.class.getName()),
          cp.get("org.jboss.as.server.deployment.DeploymentUnitProcessor")
      };
      addDeploymentProcessor = ctClass.getDeclaredMethod("addDeploymentProcessor", params);
      isJboss610e = true;
    } catch (NotFoundException e) {
      addDeploymentProcessor = ctClass.getDeclaredMethod("addDeploymentProcessor");
    }
    // Each phase adds its own power of ten, so processors sort by phase and then by priority: a
    // PARSE processor with priority 5 gets 10005, and an INSTALL one with priority 5 gets
    // 100000005. STRUCTURE keeps the raw priority and CLEANUP becomes -1. Only positive orders are
    // registered, so CLEANUP processors are skipped, and so are STRUCTURE processors with priority
    // 0 or below.
    addDeploymentProcessor.insertBefore("int order = $" + (isJboss610e ? 3 : 2) + ";" +
      "if(Phase.STRUCTURE.equals($" + (isJboss610e ? 2 : 1) + ")){" +
      "" +
      "} else if(Phase.PARSE.equals($" + (isJboss610e ? 2 : 1) + ")){" +
      "  order += 10000;"+
      "}else if(Phase.DEPENDENCIES.equals($" + (isJboss610e ? 2 : 1) + ")){" +
      "  order+=100000;"+
      "}else if(Phase.CONFIGURE_MODULE.equals($" + (isJboss610e ? 2 : 1) + ")){" +
      "  order += 1000000;"+
      "}else if(Phase.POST_MODULE.equals($" + (isJboss610e ? 2 : 1) + ")){" +
      "  order += 10000000;"+
      "}else if(Phase.INSTALL.equals($" + (isJboss610e ? 2 : 1) + ")){" +
      "  order += 100000000;"+
      "}else if(Phase.CLEANUP.equals($" + (isJboss610e ? 2 : 1) + ")){" +
      "  order = -1;"+
      "}" +
      "if(order > 0)" +
      Jboss7EjbReloader.class.getName() + ".register($" + (isJboss610e ? 2 : 1) + ", order, (DeploymentUnitProcessor) $" + (isJboss610e ? 4 : 3) + ");");
  }

}
