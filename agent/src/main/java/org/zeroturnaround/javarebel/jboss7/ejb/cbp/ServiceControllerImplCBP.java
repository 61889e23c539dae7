/*
 * Gives the controller a volatile __isSyncronous flag and a setSyncronous() method through the
 * JrServiceController interface, then makes its task execution follow that flag. When the flag is
 * set, tasks run directly on the calling thread instead of going through the execute call. Each
 * constructed controller is also registered with ServiceInstallListenerHelper.
 * ServiceContainerImplCBP sets the flag before installation starts.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import java.util.ArrayList;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrServiceController;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.ServiceInstallListenerHelper;

/**
 * Lets a service controller run its tasks on the calling thread once it has been
 * marked synchronous.
 */
public class ServiceControllerImplCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception
  {
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    ctClass.addInterface(cp.get(JrServiceController.class.getName()));
    // The flag is volatile so a value set on the installing thread is seen by any thread that
    // later runs doExecute.
    ctClass.addField(CtField.make("private volatile boolean  __isSyncronous = false;", ctClass));
    ctClass.addMethod(CtMethod.make("public void setSyncronous(){   __isSyncronous = true;}", ctClass));
    try {
      CtMethod method = ctClass.getDeclaredMethod("doExecute", new CtClass[] { cp.getCtClass(Runnable.class.getName()) });
      // A null task returns at once. When the flag is set, the task runs inline and the rest of
      // the original body is skipped.
      method.insertBefore("if ($1 == null){  return;}if(__isSyncronous){  $1.run();  return;}");
    } catch (NotFoundException nfe) {
      // doExecute(Runnable) is not present in every version
    }
    // Unlike the doExecute(Runnable) lookup, this one has no catch, so a class without
    // doExecute(ArrayList) makes process throw.
    CtMethod method = ctClass.getDeclaredMethod("doExecute", new CtClass[] { cp.getCtClass(ArrayList.class.getName()) });
    method.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        if ("execute".equals(mc.getMethodName())) {
          // task names a variable of doExecute(ArrayList). When synchronous, it runs inline and
          // the original execute call is skipped.
          mc.replace("if(__isSyncronous){  task.run();} else {  $_ = $proceed($$);}");
        }
      }
    });

    // Only the first declared constructor is patched. Registration runs after that constructor's
    // body.
    CtConstructor constructor = ctClass.getDeclaredConstructors()[0];
    constructor.insertAfter(ServiceInstallListenerHelper.class.getName() + ".register(this);");
  }
}
