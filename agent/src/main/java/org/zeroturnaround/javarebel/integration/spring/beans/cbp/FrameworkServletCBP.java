/*
 * Wraps the servlet's web application context setup in a "created_by_servlet_container" monitor
 * marker. A new helper enters the marker, calls initWebApplicationContext and exits it in finally,
 * so the marker is cleared even when setup throws. The call inside initServletBean is then
 * redirected to that helper.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Marks the web application context initialization done from initServletBean
 * as created by the servlet container.
 */
public class FrameworkServletCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The helper's return type is WebApplicationContext, so it cannot compile without that class;
    // the servlet is left unchanged.
    if (cp.getOrNull("org.springframework.web.context.WebApplicationContext") == null) {
      LoggerFactory.getLogger("Spring").info("Skip FrameworkServlet, no WebApplicationContext");
      return;
    }
    cp.importPackage("org.springframework.web.context");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addMethod(CtNewMethod.make(
        "public WebApplicationContext jrInitWebApplicationContext() {" +
        "  try {" +
        "    MonitorUtil.enter(\"created_by_servlet_container\"); " +
        "    return initWebApplicationContext(); " +
        "  } finally {" +
        "    MonitorUtil.exit(\"created_by_servlet_container\"); " +
        "  }" +
        "}",
        ctClass));

    // Only the call made from initServletBean is redirected; calls to initWebApplicationContext
    // from anywhere else run without the marker.
    ctClass.getDeclaredMethod("initServletBean").instrument(
        new JavassistUtil.MethodCallReplaceEditor("initWebApplicationContext", "$_ = jrInitWebApplicationContext(); "));
  }
}
