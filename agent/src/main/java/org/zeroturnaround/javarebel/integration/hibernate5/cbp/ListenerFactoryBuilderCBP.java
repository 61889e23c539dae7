/*
 * Patches buildBeanManagerListenerFactory so that, during a reload, the ListenerFactory built
 * earlier for the same beanManagerRef is reused instead of being created again. Each call named
 * invoke in that method is rewritten. Outside a reload, the call runs and its result is recorded
 * under beanManagerRef in a static map. During a reload, the recorded factory is returned, and the
 * call runs only when no factory is found.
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

public class ListenerFactoryBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.hibernate.jpa.event.spi.jpa");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate5");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util");

    // The field is static, so one map is shared across all calls. Collections.synchronizedMap
    // serializes access from concurrent callers.
    ctClass.addField(CtField
        .make("private static final Map beanManagerRefToListenerMap = Collections.synchronizedMap(new WeakIdentityHashMap());",
            ctClass));
    CtMethod method = ctClass.getDeclaredMethod("buildBeanManagerListenerFactory");
    method.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The match uses only the method name, so any invoke call in this method is rewritten,
        // whatever its target.
        if (m.getMethodName().equals("invoke")) {
          // The new Exception is passed only so the warning logs the current stack. On a miss, the
          // newly built factory is stored, so later reloads find it.
          m
              .replace(
                  "if (!ReloadContext.isReloading()) {  "
                      + "$_ = $proceed($$);  beanManagerRefToListenerMap.put(beanManagerRef, $_);"
                      + "}else {  "
                      + "ListenerFactory result = (ListenerFactory)beanManagerRefToListenerMap.get(beanManagerRef);  "
                      + "if (result == null) {    LoggerFactory.getLogger(\"Hibernate\")"
                      + "        .warn(\"Couldn't find existing ListenerFactory on reload, creating new.(This might cause issues)\", new Exception());    "
                      + "result = $proceed($$);    beanManagerRefToListenerMap.put(beanManagerRef, result);  }"
                      + "  $_ = result;}");
        }
      }
    });
  }
}
