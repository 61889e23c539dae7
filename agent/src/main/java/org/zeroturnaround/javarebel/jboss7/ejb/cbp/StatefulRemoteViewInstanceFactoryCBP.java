/*
 * Patches createViewInstance in two places. Just before the createProxy call, it stores the view's
 * component class on statefulEJBLocator. After the method returns, it registers the generated
 * proxy with ProxyRegistry under that same component class.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.ProxyRegistry;

public class StatefulRemoteViewInstanceFactoryCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception
  {
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    CtMethod method = ctClass.getDeclaredMethod("createViewInstance");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        if ("createProxy".equals(mc.getMethodName())) {
          // The setter runs before $proceed so the locator already has its component class while
          // the proxy is built. statefulEJBLocator must implement JrStatefulEjbLocator, which
          // StatefulEJBLocatorCBP adds.
          mc.replace("((JrStatefulEjbLocator) statefulEJBLocator).setComponentClass(componentView.getComponent().getComponentClass());$_ = $proceed($$);");
        }
      }
    });
    // $_ is the method's return value and $1 its first parameter. insertAfter code runs only on
    // normal return, not when an exception is thrown.
    method.insertAfter("Object generatedProxy = $_.getInstance();Class componentClass = $1.getComponent().getComponentClass();" +
                        ProxyRegistry.class.getName() + ".registerProxy(componentClass, generatedProxy);");
  }

}
