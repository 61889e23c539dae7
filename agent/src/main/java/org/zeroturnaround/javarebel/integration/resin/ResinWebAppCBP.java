/*
 * Makes the web application object itself a RebelServletContext, registers it with the servlet
 * integration after init, and lets the integration answer getRealPath for replaced resources.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds the RebelServletContext interface to the WebApp.
 */
public class ResinWebAppCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // make the WebApp also to implement RebelServletContext
    ctClass.addInterface(cp.get(RebelServletContext.class.getName()));

    CtMethod m = ctClass.getMethod("init", "()V");
    // Registration happens only when init returns normally. The cast succeeds because the
    // interface was added above.
    m.insertAfter("ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext) $0);");

    m = ctClass.getMethod("getRealPath", "(Ljava/lang/String;)Ljava/lang/String;");
    // For a replaced path, the integration's real path is returned. Otherwise the original
    // getRealPath body computes it.
    m.insertBefore(
            "{" +
            "  ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
            "  RebelServletContext sc = (RebelServletContext) $0;" +
            "  if (integration.isResourceReplaced(sc, $1))" +
            "    return integration.getRealPath(sc, $1);" +
            "}");
  }
}
