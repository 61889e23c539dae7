/*
 * Adds code at the start of the processed class's getValueInternal method. When the evaluation's
 * root context is a BeanExpressionContext whose bean factory is a JrDefaultListableBeanFactory,
 * the added code records the instance's name field in that factory reloader's expression
 * dependency registry as a dependency of the active bean.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PropertyOrFieldReferenceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the inserted source use the short names BeanExpressionContext and
    // ConfigurableBeanFactory, while the factory class is spelled out with its full name.
    cp.importPackage("org.springframework.beans.factory.config.BeanExpressionContext");
    cp.importPackage("org.springframework.beans.factory.config.ConfigurableBeanFactory");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // A missing getValueInternal makes Javassist throw NotFoundException, which is not caught here
    // and so leaves process.
    CtMethod method = ctClass.getDeclaredMethod("getValueInternal");
    // insertBefore runs this check ahead of the original body. Any other context or factory type
    // skips registration and leaves evaluation unchanged.
    method.insertBefore(""+
      "Object context = state.getRootContextObject().getValue();" +
      "if (context instanceof BeanExpressionContext) {" +
      "  ConfigurableBeanFactory factory = ((BeanExpressionContext)context).getBeanFactory();" +
      "  if(factory instanceof " + JrDefaultListableBeanFactory.class.getName() + ") {" +
      "    " + JrDefaultListableBeanFactory.class.getName() + " jrFactory = ((" + JrDefaultListableBeanFactory.class.getName() + ")factory); " +
      "      jrFactory.getReloader().getExpressionDependencyRegistry().registerBeanNameAsDependencyToActiveBean(this.name);" +
      "  }" +
      "}");
  }
}
