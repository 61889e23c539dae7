/*
 * Makes a servlet class initialize its web application context inside a monitored section marked
 * "created_by_servlet_container". The class is left as loaded unless WebApplicationContext and a
 * ServletException from either the jakarta or javax namespace are found. Otherwise a wrapper
 * method is added, and initServletBean is rewritten to call the wrapper instead of
 * initWebApplicationContext.
 */
package org.zeroturnaround.javarebel.integration.spring.web.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FrameworkServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (cp.getOrNull("org.springframework.web.context.WebApplicationContext") == null || (cp.getOrNull("jakarta.servlet.ServletException") == null && cp.getOrNull(
        "javax.servlet.ServletException") == null)) {
      return;
    }

    // These imports let the short names WebApplicationContext and MonitorUtil in the source
    // strings below resolve when compiled.
    cp.importPackage("org.springframework.web.context");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The finally block runs exit even when initialization throws, so enter and exit stay paired.
    ctClass.addMethod(CtNewMethod.make("public WebApplicationContext jrInitWebApplicationContext() {" +
        "  try {" +
        "    MonitorUtil.enter(\"created_by_servlet_container\"); " +
        "    return initWebApplicationContext();" +
        "  } finally {" +
        "    MonitorUtil.exit(\"created_by_servlet_container\");" +
        "  }" +
        "}", ctClass));

    CtMethod initServletBeanMethod = ctClass.getDeclaredMethod("initServletBean");
    // The wrapper's return value is assigned to $_, so code in initServletBean still receives the
    // context it expects.
    initServletBeanMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("initWebApplicationContext", "$_ = jrInitWebApplicationContext(); "));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache is keyed on the same three classes the guard checks, so a different availability
    // of them gives a separate cached result.
    return CachingPolicy.keyOnClasses(cp,
        "org.springframework.web.context.WebApplicationContext", "jakarta.servlet.ServletException", "javax.servlet.ServletException");
  }
}
