/*
 * Rewrites a bean factory class's bytecode so that constructors which call a superclass
 * constructor end by getting the factory's reloader. When that reloader exists, they clear its
 * Spring-initializing flag, unless the "created_through_appcontext" monitor is active, in which
 * case they only log that reloading waits. process walks the declared constructors and passes the
 * ones that qualify to patch.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class XmlBeanFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    
    // Javassist resolves unqualified names in the injected source, such as MonitorUtil and
    // LoggerFactory, against these imported packages.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor ctor = ctors[i];

      // Constructors delegating via this(...) are skipped, so the inserted code runs once per
      // construction instead of also in a delegating constructor.
      if (ctor.callsSuper()) {
        patch(ctor);
      }
    }
  }

  // Enables reloading once the factory is constructed, unless an application context is still initializing it
  private void patch(CtConstructor ctor) throws CannotCompileException {
    // The code runs on normal return, with $0 as the new instance; a null reloader leaves
    // everything unchanged.
    ctor.insertAfter(
        JrBeanReloader.class.getName() + " reloader = ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader();" +
        "if (reloader != null) {" +

        "  if (!MonitorUtil.isActive(\"" + "created_through_appcontext" + "\")) {" +
        "    reloader.setSpringInitializing(false);" +
        "  } else {" +
        "    LoggerFactory.getLogger(\"Spring\").info(\"XmlBeanFactory \" + reloader.getId() + " +
                "    \" will wait for AppContext to finish initializing before enabling reloading.\");" +
        "  }" +

        "}"
    );
  }
}
