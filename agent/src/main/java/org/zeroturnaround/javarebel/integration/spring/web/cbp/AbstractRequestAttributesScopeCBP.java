/*
 * Patches Spring's AbstractRequestAttributesScope to implement JrAbstractRequestAttributesScope.
 * It adds jrGetScopedInstance, which looks up a bean by name in the current request attributes
 * under this scope's own getScope constant.
 */
package org.zeroturnaround.javarebel.integration.spring.web.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.web.JrAbstractRequestAttributesScope;

/**
 *
 * A CBP to hack the Spring Request Scope
 *
 */
public class AbstractRequestAttributesScopeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.ClassBytecodeProcessor#process(javassist.ClassPool, java.lang.ClassLoader, javassist.CtClass)
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // getDeclaredMethod throws NotFoundException if getScope is not declared here, which aborts
    // processing. When the method is found, its public flag is set so callers outside the class
    // hierarchy can reach it.
    CtMethod getScopeMethod = ctClass.getDeclaredMethod("getScope");
    // Make the method public
    getScopeMethod.setModifiers(Modifier.setPublic(getScopeMethod.getModifiers()));
    
    // The import lets the injected method name RequestContextHolder without its package.
    cp.importPackage("org.springframework.web.context.request");
    ctClass.addInterface(cp.get(JrAbstractRequestAttributesScope.class.getName()));
    // Spring's currentRequestAttributes throws IllegalStateException when no request is bound to
    // the thread. Calling jrGetScopedInstance outside a request therefore throws instead of
    // returning null.
    ctClass.addMethod(CtNewMethod.make("public Object jrGetScopedInstance(String name)" +
        "{" +
        "  Object scopedBeanInstance = RequestContextHolder.currentRequestAttributes().getAttribute(name, getScope());" + 
        "   return scopedBeanInstance;" + 
        "}", ctClass));
  }
}
