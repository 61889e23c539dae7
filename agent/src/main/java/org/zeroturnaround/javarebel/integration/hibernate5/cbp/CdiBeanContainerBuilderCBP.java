/*
 * The added static map ties each bean manager reference to the container built for it. Normal
 * calls fill the map, and calls during a reload read from it.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/*
 * Instruments CdiBeanContainerBuilder so that the BeanContainer created for a bean manager reference is remembered,
 * and on reload the existing container is returned instead of building a new one.
 */
public class CdiBeanContainerBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the snippet source below use simple names such as BeanContainer,
    // ReloadContext, LoggerFactory, Map and Collections.
    cp.importPackage("org.hibernate.resource.beans.container.spi");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate5");
    cp.importPackage("java.util");

    // The field is static, so one map is shared by every call on this class. synchronizedMap
    // serializes concurrent puts and gets.
    ctClass.addField(CtField
      .make("private static final Map beanManagerRefToContainerMap = Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));

    CtMethod method = ctClass.getDeclaredMethod("fromBeanManagerReference");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Every call named newInstance inside fromBeanManagerReference is rewritten, whatever its
        // receiver. $proceed($$) performs the original call with its original arguments.
        if (m.getMethodName().equals("newInstance")) {
          // Outside a reload, the new container is built and recorded. During a reload, the
          // recorded one is reused. If none is found, a warning with a stack trace is logged and a
          // new container is built and recorded, so the next reload finds it.
          m.replace(
              "if (!ReloadContext.isReloading()) {" +
                  "  $_ = $proceed($$);" +
                  "  beanManagerRefToContainerMap.put(beanManagerRef, $_);" +
                  "}" +
                  "else {" +
                  "  BeanContainer existing = (BeanContainer)beanManagerRefToContainerMap.get(beanManagerRef);" +
                  "  if (existing == null) {" +
                  "    LoggerFactory.getLogger(\"Hibernate5\")" +
                  "        .warn(\"Couldn't find existing container on reload, creating new.(This might cause issues)\", new Exception());" +
                  "    existing = $proceed($$);" +
                  "    beanManagerRefToContainerMap.put(beanManagerRef, existing);" +
                  "  }" +
                  "  $_ = existing;" +
                  "}"
          );
        }
      }
    });
  }
}
