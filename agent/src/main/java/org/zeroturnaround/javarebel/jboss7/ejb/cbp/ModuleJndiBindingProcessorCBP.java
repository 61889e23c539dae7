/*
 * Makes JNDI binding tolerant and reload-aware. The original addJndiBinding body is kept as
 * __addJndiBinding, and addJndiBinding becomes a wrapper that traces the name and logs any
 * exception instead of throwing. In deploy, the first addJndiBinding call is skipped when
 * Jboss7EjbReloader reports that the deployment unit is being reloaded.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;

public class ModuleJndiBindingProcessorCBP extends JavassistClassBytecodeProcessor {

  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"JBoss7-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod addJndiBinding = ctClass.getDeclaredMethod("addJndiBinding");
    // The copy must be taken before setBody, because it becomes the only remaining holder of the
    // original logic.
    ctClass.addMethod(CtNewMethod.copy(addJndiBinding, "__addJndiBinding", ctClass, null));

    // The wrapper forwards exactly seven arguments, so addJndiBinding must take seven parameters,
    // and $2 must offer getName.
    addJndiBinding.setBody("try{" +
        "  if(" + LOG + ".isTraceEnabled())" + LOG + ".trace(\"registering JNDI component: \" + $2.getName());" +
        "  __addJndiBinding($1, $2, $3, $4, $5, $6, $7);" +
        "}catch(Exception e){" +
        LOG + ".error(\"can't register JNDI component\", e);" +
        "}");

    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor(){
      // The flag belongs to this editor instance, and edit sees calls in bytecode order, so
      // "first" means first in the method's code, not first executed.
      boolean fisrst = true; // only the first addJndiBinding call gets wrapped
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if(fisrst && "addJndiBinding".equals(m.getMethodName())){
          m.replace("if(!" + Jboss7EjbReloader.class.getName() + ".isReload(deploymentUnit)){" +
              "   $_ = $proceed($$);" +
            "}");
          fisrst = false;
        }
    }});
  }

}
