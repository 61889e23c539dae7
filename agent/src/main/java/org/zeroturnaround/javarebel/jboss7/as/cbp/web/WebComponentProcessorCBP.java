/*
 * Edits deploy so that each addComponent call checks Jboss7EjbReloader first. While
 * isReload(deploymentUnit) is true, the call runs only if isComponentChanged reports that clazz
 * changed; otherwise it is skipped, and a debug line logs its first argument. Outside a reload,
 * every call runs as before. Example: during a reload with clazz unchanged, addComponent is not
 * called at all.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.web;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.helpers.ejb.Jboss7EjbReloader;

public class WebComponentProcessorCBP extends JavassistClassBytecodeProcessor {

  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    JBossUtil.importPluginPackages(cp);

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Calls are matched by method name only. The replacement needs variables named
        // deploymentUnit and clazz in scope in deploy, or it fails to compile.
        if ("addComponent".equals(m.getMethodName())) {
          m.replace(
              "if(" + Jboss7EjbReloader.class.getName() + ".isReload(deploymentUnit)){"
              + "  if(" + Jboss7EjbReloader.class.getName() + ".isComponentChanged(deploymentUnit, clazz)){"
              + "     $proceed($$);"
              + "  } else {"
              + "    " + LOG + ".debug(\"skip addComponent on {}\", $1);"
              + "  }"
              + "} else {"
              + "  $proceed($$);"
              + "}");
        }
      }
    });
  }

}
