/*
 * Rewrites the singleton EJB container so that it remembers each bean context it creates, and adds
 * a jrReinject method that runs injection again on those contexts. createSingletonEJB records its
 * result as a key in a synchronized weak map. jrReinject takes a snapshot of the keys and calls
 * injectEjbInstance on every context that still has a bean instance.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractSingletonContainerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb.containers");
    
    CtField f = new CtField(cp.get(Map.class.getName()), "__beanContexts", ctClass);
    // Weak keys let a context be collected once nothing else refers to it; only the keys matter
    // here, and the values are always null.
    ctClass.addField(f, "Collections.synchronizedMap(new WeakHashMap())");
    
    CtMethod m = ctClass.getDeclaredMethod("createSingletonEJB");
    m.insertAfter("{  __beanContexts.put($_, null);}");

    
    // Chooses the injectEjbInstance call that fits the superclass: the one-argument EJBContextImpl
    // form if it is declared, and otherwise the two-argument form.
    String methodName = "injectEjbInstance(ec);";
    try {
      ctClass.getSuperclass().getDeclaredMethod(
        "injectEjbInstance",
        cp.get(new String[] {"com.sun.ejb.containers.EJBContextImpl"})
      );
    } catch (NotFoundException e) {
      // fall back to the form that takes the bean instance separately
      methodName = "injectEjbInstance(ec.getEJB(), ec);";
    }
    
    // The key set is copied while the map lock is held, because iterating a synchronized map needs
    // that lock; injection then runs outside the lock.
    CtMethod reinitMethod = CtNewMethod.make(
      "public void jrReinject() {" +
      "  Collection beanContexts = null;" +
      "  synchronized(__beanContexts) {" +
      "    beanContexts = new ArrayList(__beanContexts.keySet());" +
      "  }" +
      "  for (Iterator i = beanContexts.iterator(); i.hasNext(); ) {" +
      "    EJBContextImpl ec = (EJBContextImpl) i.next();" +
      "    if (ec.getEJB() != null) {" +
      "      " +methodName +
      "    }" +
      "  }" +
      "}"
      , ctClass
    );
    
    ctClass.addMethod(reinitMethod);
  }

}
