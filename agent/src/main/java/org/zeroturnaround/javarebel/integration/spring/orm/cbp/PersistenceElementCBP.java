/*
 * Bytecode processor that rewrites a persistence-injection class so that shared EntityManagers can
 * later find a current factory. process first imports javax.persistence so the generated source
 * can name EntityManagerFactory. It then makes the class implement EMFactoryResolver, adding a
 * jrResolveFactory that delegates to the class's own resolveEntityManagerFactory. Last, it edits
 * resolveEntityManager so each shared EntityManager created there is registered in
 * SharedEMFactoryRegistry with the instance and the requesting bean name.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PersistenceElementCBP extends JavassistClassBytecodeProcessor {
  /**
   * Loaded on first use and then read only through getName; concurrent first uses may each load
   * it, which gives the same name.
   */
  static Class sharedEMFactoryRegistryClass;
  static Class emFactoryResolverClass;

  /**
   * The interface is added before resolveEntityManager is edited, so the inserted register call
   * can compile with this as an EMFactoryResolver argument.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.persistence");
    implementEMFactoryResolver(cp, ctClass);
    registerSharedEntityManagers(ctClass);
  }

  private void registerSharedEntityManagers(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod resolveMethod = ctClass.getDeclaredMethod("resolveEntityManager");
    resolveMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createSharedEntityManager".equals(m.getMethodName())) {
          // The original return value stays in $_ and is then registered; requestingBeanName must
          // resolve in resolveEntityManager's scope, or compilation fails.
          m.replace("$_ = $proceed($$);" +
              (sharedEMFactoryRegistryClass == null ? (sharedEMFactoryRegistryClass = classForName("org.zeroturnaround.javarebel.integration.spring.orm.helpers.SharedEMFactoryRegistry")) : sharedEMFactoryRegistryClass).getName() +".register($_, this, requestingBeanName);");
        }
      }
    });
  }

  private void implementEMFactoryResolver(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get((emFactoryResolverClass == null ? (emFactoryResolverClass = classForName("org.zeroturnaround.javarebel.integration.spring.orm.helpers.EMFactoryResolver")) : emFactoryResolverClass).getName()));
    ctClass.addMethod(CtMethod.make(
        "public EntityManagerFactory jrResolveFactory(String requestingBean) {" +
            "  return resolveEntityManagerFactory(requestingBean);" +
            "}", ctClass
    ));
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing helper class surfaces as an Error that carries the original
      // ClassNotFoundException as its cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
