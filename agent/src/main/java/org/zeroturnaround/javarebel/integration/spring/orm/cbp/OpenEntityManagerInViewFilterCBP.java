/*
 * Makes an open-entity-manager-in-view filter class drop its cached entityManagerFactory whenever
 * beans may have changed. Each instance registers itself with JrBeanReloader when constructed. The
 * added beansMayHaveChanged logs a message and nulls the field. Classes without that field are
 * left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.springframework.beans.JrBeanEventListener;

public class OpenEntityManagerInViewFilterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!JavassistUtil.hasDeclaredField(ctClass, "entityManagerFactory")) {
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");

    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));

    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (CtConstructor c : ctors) {
      // Only constructors that call super are patched, not those delegating to this(...), so each
      // instance registers exactly once.
      if (c.callsSuper()) {
        c.insertAfter("" + JrBeanReloader.class.getName() + ".addSpringBeanEventListener(this);");
      }
    }

    ctClass.addMethod(CtNewMethod.make(
        "public void beansMayHaveChanged(BeanChangeEvent event) {" +
            "  LoggerFactory.getLogger(\"Spring-ORM\").info(\"Cleaning OpenEntityManagerInViewFilter cache\");" +
            "  entityManagerFactory = null;" +
            "}",
        ctClass));
  }
}
