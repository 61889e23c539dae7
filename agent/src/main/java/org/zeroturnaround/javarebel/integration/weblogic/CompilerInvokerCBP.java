package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * The server compiles generated EJB glue against a class path string; the rebel.xml class
 * directories of the calling thread's loader are put in front of it, so the glue compiles against
 * the newest classes. Every declared setClasspath/setClassPath(String) is hooked.
 */
public class CompilerInvokerCBP extends JavassistClassBytecodeProcessor {

  public static String withRebelClassPath(String classPath) {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (cl == null)
      return classPath;
    String rebel = ResourceUtil.toClassPath(IntegrationFactory.getInstance().getRebelURLs(cl, false));
    return rebel == null || rebel.length() == 0 ? classPath : ResourceUtil.concatClassPath(rebel, classPath);
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod[] ms = ctClass.getDeclaredMethods();
    int hooked = 0;
    for (int i = 0; i < ms.length; i++) {
      if ("setclasspath".equalsIgnoreCase(ms[i].getName()) && "(Ljava/lang/String;)V".equals(ms[i].getSignature())) {
        ms[i].insertBefore("$1 = " + CompilerInvokerCBP.class.getName() + ".withRebelClassPath($1);");
        hooked++;
      }
    }
    if (hooked == 0)
      throw new IllegalStateException("No setClasspath(String) in " + ctClass.getName());
  }
}
