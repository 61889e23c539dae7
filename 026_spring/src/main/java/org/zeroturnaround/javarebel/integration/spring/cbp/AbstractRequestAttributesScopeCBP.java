/*
 * Rewrites Spring's AbstractRequestAttributesScope to implement JrAbstractRequestAttributesScope.
 * It adds jrGetScopedInstance, which looks up a named bean instance among the current thread's
 * request attributes, in the scope reported by the class's own getScope().
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.web.JrAbstractRequestAttributesScope;

public class AbstractRequestAttributesScopeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the generated source refer to RequestContextHolder without its package.
    cp.importPackage("org.springframework.web.context.request");

    ctClass.addInterface(cp.get(JrAbstractRequestAttributesScope.class.getName()));
    ctClass.addMethod(CtNewMethod.make("" +
      "public Object jrGetScopedInstance(String name){" +
      "  Object scopedBeanInstance = RequestContextHolder.currentRequestAttributes().getAttribute(name, getScope());" +
      "   return scopedBeanInstance;" +
      "}", ctClass));
  }

}
