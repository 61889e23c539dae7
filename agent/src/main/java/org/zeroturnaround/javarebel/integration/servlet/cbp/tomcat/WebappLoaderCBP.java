/*
 * Rewrites Tomcat's WebappLoader.setRepositories so that every ServletContext.getRealPath call
 * inside it asks the ServletIntegration for a transparent real path instead. Classes without that
 * method are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.cbp.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Redirects ServletContext.getRealPath calls made in setRepositories
 * to the servlet integration's transparent real path.
 */
public class WebappLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = null;
    try {
      m = ctClass.getMethod("setRepositories", "()V");
      // Visits every method call in setRepositories' body. Calls that don't match the test below
      // are left untouched.
      m.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Matches on the class named at the call site, so a getRealPath call made through a
          // reference typed as some other class is not redirected.
          if (m.getClassName().equals("javax.servlet.ServletContext")
              && m.getMethodName().equals("getRealPath")
          ) {
            // $0 is the context the call was made on, $1 the path argument, and $_ the value the
            // replaced call yields. The cast requires the context to implement
            // RebelServletContext, as classes rewritten by ServletContextCBP do.
            m.replace(
              "{" + 
              "  org.zeroturnaround.javarebel.ServletIntegration integration = org.zeroturnaround.javarebel.ServletIntegrationFactory.getInstance();" +
              "  $_ = integration.getTransparentRealPath((org.zeroturnaround.javarebel.RebelServletContext) $0, $1);" + 
              "}"
            );
          }
        }
      });
    } catch (NotFoundException ignore) {}
  }
}
