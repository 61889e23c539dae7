/*
 * Bytecode processor that makes a shared EntityManager's invocation handler look up its factory on
 * each call instead of always using the stored one. It adds jrGetFactory, which asks
 * SharedEMFactoryRegistry for a factory keyed by the EntityManager. It then rewrites every
 * targetFactory access in invoke to call that method instead.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SharedEntityManagerInvocationHandlerCBP extends JavassistClassBytecodeProcessor {
  static Class sharedEMFactoryRegistryClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.persistence");
    // Falls back to targetFactory when the registry has no entry for em or the entry's resolver
    // returns null.
    ctClass.addMethod(CtMethod.make(
        "private EntityManagerFactory jrGetFactory(Object em) {" +
            "  EntityManagerFactory refreshed = " + (sharedEMFactoryRegistryClass == null ? (sharedEMFactoryRegistryClass = classForName("org.zeroturnaround.javarebel.integration.spring.orm.helpers.SharedEMFactoryRegistry")) : sharedEMFactoryRegistryClass).getName() + ".resolve(em);" +
            "  if (refreshed != null) {" +
            "    return refreshed;" +
            "  }" +
            "  return targetFactory;" +
            "}", ctClass
    ));

    CtMethod invokeMethod = ctClass.getDeclaredMethod("invoke");
    invokeMethod.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("targetFactory".equals(f.getFieldName())) {
          // proxy is invoke's first argument, so the registry lookup is keyed by the EntityManager
          // proxy being called.
          f.replace("$_ = jrGetFactory(proxy);");
        }
      }
    });
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
