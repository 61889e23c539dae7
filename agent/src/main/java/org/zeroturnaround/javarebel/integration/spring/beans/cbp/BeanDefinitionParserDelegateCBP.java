/*
 * Rewrites Spring's BeanDefinitionParserDelegate.parseBeanDefinitionElement(Element, String,
 * BeanDefinition). Each createBeanDefinition call inside it is followed by a call to
 * InnerBeanTracker.afterBeanDefinitionCreated, which receives the new definition together with the
 * parameter stored in jrEle. The definition returned by the original call is unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.beans.InnerBeanTracker;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Make Spring remember the used XML element for the bean definition.
 * 
 * @see InnerBeanTracker
 */
public class BeanDefinitionParserDelegateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(InnerBeanTracker.class.getName());

    CtMethod parseBeanDefinitionElement = ctClass.getDeclaredMethod(
        "parseBeanDefinitionElement", 
        cp.get(new String[]{"org.w3c.dom.Element", "java.lang.String", "org.springframework.beans.factory.config.BeanDefinition"})
    );
    // Creates the local jrEle from parameter index 1 so the replacement code below can refer to it
    // by name.
    JavassistUtil.addLocalForParameter(parseBeanDefinitionElement, 1, "jrEle");
    parseBeanDefinitionElement.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createBeanDefinition".equals(m.getMethodName())) {
          // $proceed runs the original call first, so the tracker gets the definition that was
          // actually created.
          m.replace("$_ = $proceed($$);InnerBeanTracker.afterBeanDefinitionCreated($_, jrEle);");
        }
      }
    });
  }
}
