/*
 * Wraps each call to initWebApplicationContext inside contextInitialized with MonitorUtil enter
 * and exit calls for the marker created_by_servlet_container.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ContextLoaderListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // This import lets the injected source name MonitorUtil without its package.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    CtMethod contextInitializedMethod = ctClass.getDeclaredMethod("contextInitialized");
    
    // The finally block makes exit follow enter even when initialization throws, and $proceed($$)
    // forwards the original arguments and assigns the result to $_.
    contextInitializedMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("initWebApplicationContext",
        "try { "
        + " MonitorUtil.enter(\"created_by_servlet_container\"); "
        + "  $_ = $proceed($$); }"
        + " finally { "
        + " MonitorUtil.exit(\"created_by_servlet_container\"); }"));
    
  }

}
