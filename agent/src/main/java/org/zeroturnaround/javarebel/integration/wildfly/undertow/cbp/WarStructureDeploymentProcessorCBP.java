package org.zeroturnaround.javarebel.integration.wildfly.undertow.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WarStructureDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.wildfly.undertow");

    CtMethod ctMethod = ctClass.getDeclaredMethod("createResourceRoots");
    // Each mountZip call in createResourceRoots becomes a shared JrVFSHelper, which then stands in
    // for the mount handle.
    ctMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The replacement reads a local named archive, so createResourceRoots must have one in
        // scope.
        if ("mountZip".equals(m.getMethodName())) {
          m.replace("{" +
              "  $_ = JrVFSHelper.getInstance(archive, org.jboss.as.server.deployment.module.TempFileProviderService.provider());" +
              "}");
        }
      }
    });
  }
}
