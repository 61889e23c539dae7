package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Wraps the call to {@link org.springframework.web.servlet.FrameworkServlet#initWebApplicationContext()} made from
 * initServletBean with MonitorUtil enter/exit, so the application context created by the servlet is marked as
 * created by the servlet container for as long as its initialization runs.
 */
public class FrameworkServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    //only apply in web apps
    CtClass applicationContext = cp.getOrNull("org.springframework.web.context.WebApplicationContext");
    CtClass servletException = cp.getOrNull("javax.servlet.ServletException");
    // Outside a servlet web app the class is left unchanged. The caching policy keys on these same
    // two classes.
    if (applicationContext == null || servletException == null) {
      return;
    }
    cp.importPackage("org.springframework.web.context");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // The finally block keeps enter and exit paired even when initialization throws.
    ctClass.addMethod(CtNewMethod.make("" +
        "public WebApplicationContext jrInitWebApplicationContext() {" +
        "  try {" +
        "    MonitorUtil.enter(\"created_by_servlet_container\"); " +
        "    return initWebApplicationContext(); " +
        "  } finally {" +
        "    MonitorUtil.exit(\"created_by_servlet_container\");" +
        "  }" +
        "}", ctClass));

    // Only the call inside initServletBean is replaced; other callers of initWebApplicationContext
    // are not wrapped. $_ receives the wrapped call's return value.
    ctClass.getDeclaredMethod("initServletBean").instrument(
        new JavassistUtil.MethodCallReplaceEditor("initWebApplicationContext", "$_ = jrInitWebApplicationContext(); "));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp,
        "org.springframework.web.context.WebApplicationContext",
        "javax.servlet.ServletException");
  }
  
}
