/*
 * Surrounds the initWebApplicationContext call inside contextInitialized with enter and exit on
 * the created_by_servlet_container marker, so the marker is held for exactly the duration of that
 * call.
 */
package org.zeroturnaround.javarebel.integration.spring.web.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Marks the web application context initialization as done by the servlet container.
 * 
 */
public class ContextLoaderListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The finally block keeps enter and exit balanced even if initialization throws. The import
    // gives MonitorUtil its simple name in the injected code.
    ctClass.getDeclaredMethod("contextInitialized").instrument(
      new JavassistUtil.MethodCallReplaceEditor("initWebApplicationContext",
          "try {" +
          "  MonitorUtil.enter(\"created_by_servlet_container\");" +
          "   $_ = $proceed($$); } finally {" +
          "  MonitorUtil.exit(\"created_by_servlet_container\"); }"));
  }

}
