/*
 * Gives the stateless session container the same reinjection support as the stateful one, but
 * registers the contexts that createStatelessEJB returns. process adds the weak, synchronized
 * __beanContexts registry, appends a hook to the creation method, and then generates jrReinject().
 * The body of jrReinject depends on whether the superclass declares injectEjbInstance: it either
 * delegates to that method or drives injectionManager itself for the bean and each interceptor.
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
import org.zeroturnaround.bundled.javassist.bytecode.BadBytecode;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds a registry of created bean contexts to the stateless session container
 * and a jrReinject() method that reinjects all registered beans.
 */
public class StatelessSessionContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb.containers");

    // Keys are the bean contexts and values stay null; the WeakHashMap lets an otherwise
    // unreachable context leave the registry, and the synchronized wrapper serialises puts from
    // concurrent creations.
    ctClass.addField(new CtField(cp.get(Map.class.getName()), "__beanContexts", ctClass), 
        "Collections.synchronizedMap(new WeakHashMap())");

    // registers every created bean context
    CtMethod method = ctClass.getDeclaredMethod("createStatelessEJB");
    // $_ holds the value returned by createStatelessEJB; this is not a finally block, so only
    // contexts from successful creations are recorded.
    method.insertAfter("{  __beanContexts.put($_, null);}");

    // A NotFoundException from this probe means no injectEjbInstance overload exists in the
    // superclass, and the injectionManager-based body is used instead.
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
   * jrReinject snapshots the registry keys under the map's own lock, then for each context with a
   * non-null bean injects the bean and every element of getInterceptorInstances() using the
   * container's ejbDescriptor.
   */
  private void processInjectionGf2(ClassPool cp, CtClass ctClass) 
      throws CannotCompileException, NotFoundException, BadBytecode 
  {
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
    // Recomputes the maximum operand stack depth recorded in the compiled body's code attribute
    // before the method is added to the class.
    method.getMethodInfo().getCodeAttribute().computeMaxStack();
    ctClass.addMethod(method);
  }

  /**
   * Selects the single-argument injectEjbInstance(EJBContextImpl) when the superclass declares it;
   * when that lookup fails, the statement falls back to the two-argument form that takes the bean
   * and its context.
   */
  private void processInjectionGf3(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String injectStatement = "injectEjbInstance(ec);";
    try {
      ctClass.getSuperclass()
          .getDeclaredMethod(
              "injectEjbInstance",
              cp.get(new String[] { "com.sun.ejb.containers.EJBContextImpl" })
          );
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
