package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * SAP's JVM-wide URL stream handler factory fails for protocols it does not know; then it answers
 * null instead, so the JVM's own handler is used (the agent builds file and jar URLs of its
 * resources).
 */
public class SapSystemURLStreamHandlerFactoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("createURLStreamHandler", cp.get(new String[] { String.class.getName() }));
    m.addCatch("{ org.zeroturnaround.javarebel.LoggerFactory.getInstance().error($e); return null; }", cp.get("java.lang.RuntimeException"));
  }
}
