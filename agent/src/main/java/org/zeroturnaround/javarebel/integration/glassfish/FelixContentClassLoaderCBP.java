/*
 * Extends the shared findClass instrumentation for a content class loader by letting the
 * integration supply the resources it marks as replaced, ahead of the loader's own getResource.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class FelixContentClassLoaderCBP extends FindClassClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    super.process(cp, cl, ctClass);
    cp.importPackage("org.zeroturnaround.javarebel");
    try {
      // getResource is optional, so a missing method leaves only the inherited changes. The first
      // declared overload is used.
      CtMethod method = ctClass.getDeclaredMethod("getResource");
      method.insertBefore(
        "{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResource($0, $1);" +
          "}"
      );
    } catch (NotFoundException e) {
    }
  }
}
