/*
 * Records the invocation handler behind each client proxy: after createProxyInstance returns
 * inside createProxy, ProxyRegistry.recordHandler receives the new proxy and the handler that was
 * passed as the call's first argument.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.ProxyRegistry;

public class EJBClientCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    CtMethod method = null;
    // The two-parameter createProxy (locator, context identifier) is tried first; if it is absent
    // the locator-only overload is used, and a NotFoundException from that second lookup escapes
    // process.
    try {
      method = ctClass.getDeclaredMethod("createProxy", new CtClass[]{
          cp.get("org.jboss.ejb.client.EJBLocator"),
          cp.get("org.jboss.ejb.client.EJBClientContextIdentifier")
      });
    } catch (NotFoundException e) {
      method = ctClass.getDeclaredMethod("createProxy", new CtClass[]{
          cp.get("org.jboss.ejb.client.EJBLocator")
      });
    }
    method.instrument(new ExprEditor(){
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if("createProxyInstance".equals(m.getMethodName())){
          // $1 here is createProxyInstance's first argument, not createProxy's, and it is cast to
          // InvocationHandler for the registry.
          m.replace("$_ = $proceed($$);" +
              ProxyRegistry.class.getName() + ".recordHandler($_ , (InvocationHandler) $1);");
        }
      }
    });
  }

}
