/*
 * Forces the deploy configuration into manual redeploy mode, so redeploying is no longer driven by
 * the configured mode.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Disables Resin's native redeploying.
 */
public class ResinDeployControllerConfigCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // always report the "manual" redeploy mode
    CtMethod m = ctClass.getMethod("getRedeployMode", "()Ljava/lang/String;");
    // The inserted return makes the original getRedeployMode body unreachable, so the method
    // always yields "manual".
    m.insertBefore("return \"manual\";");

    // Method init()
    m = ctClass.getMethod("init", "()Z");
    // The field is set before init's own body runs, so that body already sees manual mode in
    // _redeployMode.
    m.insertBefore("_redeployMode = \"manual\";");
  }
}
