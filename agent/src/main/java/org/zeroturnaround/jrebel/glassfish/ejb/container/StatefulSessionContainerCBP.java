/*
 * Rewrites the stateful session container class so that it remembers every bean context returned
 * by createBeanInstance and gains a public jrReinject() method that runs injection again on each
 * remembered bean. process adds the __beanContexts field, hooks the creation method, and then
 * chooses one of two jrReinject bodies by probing the superclass for injectEjbInstance. If that
 * method is found, the generated code calls it; otherwise it calls the container's
 * injectionManager directly for the bean and each of its interceptors. The field has to be added
 * before the hook and the generated method, because both are compiled against it.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds a registry of created bean contexts to the stateful session container
 * and a jrReinject() method that reinjects all registered beans.
 */
public class StatefulSessionContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the Javassist source strings below name Collections, WeakHashMap,
    // ArrayList and EJBContextImpl without package prefixes.
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb.containers");

    // The map is used as a weak set: keys are bean contexts and values are always null, so the
    // registry does not keep a context alive by itself; the synchronized wrapper covers concurrent
    // puts from bean creation.
    ctClass.addField(new CtField(cp.get(Map.class.getName()), "__beanContexts", ctClass), 
        "Collections.synchronizedMap(new WeakHashMap())");

    // registers every created bean context
    CtMethod method = ctClass.getDeclaredMethod("createBeanInstance");
    // $_ is the context that createBeanInstance returns; without the finally flag this runs only
    // on a normal return, so a failed creation registers nothing.
    method.insertAfter("{" +
        "  __beanContexts.put($_, null);" +
        "}");

    // getDeclaredMethod throws NotFoundException when the superclass declares no injectEjbInstance
    // of any signature, and that exception selects the older injection path.
    try {
      // glassfish 3.x injection method
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance");
      processInjectionGf3(cp, ctClass);
    } catch (NotFoundException e) {
      // glassfish 2.x injection logic is embedded into EJB Container
      processInjectionGf2(cp, ctClass);
    }
  }

  /**
   * The generated body copies the keys while holding the map's lock, because iterating a
   * synchronized map's view needs manual locking, and then injects outside the lock; contexts
   * whose getEJB() is null are skipped.
   */
  private void processInjectionGf2(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod method = CtNewMethod.make("public void jrReinject() {" +
        "  Collection beanContexts = null;" +
        "  synchronized(__beanContexts) {" +
        "    beanContexts = new ArrayList(__beanContexts.keySet());" +
        "  }" +
        "  for (Iterator i = beanContexts.iterator(); i.hasNext(); ) {" +
        "    EJBContextImpl ec = (EJBContextImpl) i.next();" +
        "    if (ec.getEJB() != null) {" +
        "      this.injectionManager.injectInstance(ec.getEJB(), this.ejbDescriptor, false);" +
        "      Object[] interceptors = ec.getInterceptorInstances();" +
        "      for (int j = 0; j < interceptors.length; j++) {" +
        "        this.injectionManager.injectInstance(interceptors[j], this.ejbDescriptor, false);" +
        "      }" +
        "    }" +
        "  }" +
        "}", ctClass);
    ctClass.addMethod(method);
  }

  /**
   * Prefers injectEjbInstance(EJBContextImpl); if only another overload exists, the lookup throws
   * and the call becomes injectEjbInstance(ec.getEJB(), ec).
   */
  private void processInjectionGf3(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String injectStatement = "injectEjbInstance(ec);";
    try {
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance",
          cp.get(new String[] { "com.sun.ejb.containers.EJBContextImpl" }));
    } catch (NotFoundException e) {
      injectStatement = "injectEjbInstance(ec.getEJB(), ec);";
    }
    CtMethod method = CtNewMethod.make("public void jrReinject() {" +
        "  Collection beanContexts = null;" +
        "  synchronized(__beanContexts) {" +
        "    beanContexts = new ArrayList(__beanContexts.keySet());" +
        "  }" +
        "  for (Iterator i = beanContexts.iterator(); i.hasNext(); ) {" +
        "    EJBContextImpl ec = (EJBContextImpl) i.next();" +
        "    if (ec.getEJB() != null) {" +
        "      " + injectStatement +
        "    }" +
        "  }" +
        "}", ctClass);
    ctClass.addMethod(method);
  }
  
}
