/*
 * Before execute(ServletRequest, ServletResponse, FilterChainImpl) runs, calls
 * JspUpdateUtil.handleJspUpdate with the stub's context field, that context's root temp directory,
 * and the request and response. This brings WebLogic's temp JSP copies up to date before the
 * request is served. When those types or that signature are missing, the class is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServletStubImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // Only versions that have execute with this signature are instrumented.
      CtMethod m = ctClass.getDeclaredMethod("execute", new CtClass[] {
          cp.get("javax.servlet.ServletRequest"),
          cp.get("javax.servlet.ServletResponse"),
          cp.get("weblogic.servlet.internal.FilterChainImpl")
      });

      // The class name comes from the class object, so the injected call follows any rename. $0 is
      // the stub instance.
      m.insertBefore(
          "{  " +
          /**/JspUpdateUtil.class.getName() + ".handleJspUpdate(" +
          /**/"    $0.context, $0.context.getRootTempDir(), $1, $2);" +
          "}"
          );

    } catch (NotFoundException e) {
      // Thats alright - we don't need to be that perfect here.
    }
  }

}
