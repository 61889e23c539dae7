/*
 * Rewrites an advising bean post-processor class so callers can ask whether a class or bean is
 * eligible, and whether its last check found one eligible. A per-instance ThreadLocal marker is
 * set inside postProcessAfterInitialization when isEligible returns true, read by jrWasEligible
 * and cleared by jrReset. Each instance also registers itself as a cache cleaner when constructed,
 * and jrClearCache empties eligibleBeans.
 */
package org.zeroturnaround.javarebel.integration.spring.aop.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractAdvisingBeanPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Picks the overload to delegate to: with isEligible(Class) declared, jrIsEligible(c, bean,
    // name) calls isEligible(c) and ignores bean and name; otherwise it calls isEligible(bean,
    // beanName) and ignores c.
    boolean hasIsEligibleClass = JavassistUtil.hasDeclaredMethod(cp, ctClass, "isEligible", new String[]{Class.class.getName()});
    
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsEligible(Class c, Object bean, String beanName) {" + 
                                  "  return "+ (hasIsEligibleClass ? "isEligible(c) " : "isEligible(bean, beanName)") +";" +
                                "}", ctClass));

    //marks that the last checked bean was eligible
    ctClass.addField(CtField.make("private final ThreadLocal jrMarker = new ThreadLocal();", ctClass));
    // Call this before the check whose outcome jrWasEligible should report; only jrReset clears
    // the marker, so an earlier true result would otherwise still show.
    ctClass.addMethod(CtNewMethod.make("public void jrReset() {" + 
                                      "  jrMarker.set(null);" +
                                      "}", ctClass));  
    
    ctClass.addMethod(CtNewMethod.make("public boolean jrWasEligible() {" +
                                      "  return jrMarker.get() != null;" +
                                      "}", ctClass));
    
    //in case it is eligible it is also stored in the thread local
    ctClass.getDeclaredMethod("postProcessAfterInitialization").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Only calls named isEligible are rewritten; the original result is kept in $_ and
        // returned unchanged, so the method's own logic is not altered.
        if ("isEligible".equals(m.getMethodName())) {
          m.replace(
              "$_ = $proceed($$);" + 
              "if ($_) " + 
              " jrMarker.set(Boolean.TRUE);");
        }
      }
    });

    ctClass.addInterface(cp.get(CacheCleaner.class.getName()));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor c = constructors[i];
      // Constructors that delegate through this(...) are skipped, so a chain of constructors
      // registers the instance once.
      if (c.callsSuper()) {
        c.insertAfter("IntegrationFactory.getInstance().addCacheCleaner($0);");
      }
    }
    
    ctClass.addMethod(CtNewMethod.make("public void jrClearCache() {" +
                                          "  eligibleBeans.clear();" +
                                        "}", ctClass));
  }  
}
