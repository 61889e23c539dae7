/*
 * Hooks a parameter-name discoverer so that its cached entries are dropped when their class
 * reloads. The class is patched only if it declares parameterNamesCache and does not declare
 * classReaderCache. Inside getParameterNames, every call named put is followed by registering the
 * first argument, cast to Class, for reload events with this instance through a weak wrapper. The
 * added onClassEvent removes that class's cache entry, so its names are computed again on the next
 * lookup.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Clears LocalVariableTableParameterNameDiscoverer.parameterNamesCache on class reload.
 */
public class LocalVariableTableParameterNameDiscovererCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imported packages let the injected source use short names such as ClassEventListener,
    // WeakUtil, ReloaderFactory and Collection.
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // if parameterNamesCache not found or classReaderCache found - don't patch.
    if(!JavassistUtil.hasDeclaredField(ctClass, "parameterNamesCache") || JavassistUtil.hasDeclaredField(ctClass, "classReaderCache"))
      return;

    // The interface must be added before the weakCel field, whose initializer passes "this" as a
    // ClassEventListener.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    // keep the listener registered only through a weak reference.
    ctClass.addField(CtField.make("private final ClassEventListener weakCel = WeakUtil.weak(this);", ctClass));

    // register loaded classes as changelisteners so that we can remove them from cache on reload.
    for (CtMethod m : ctClass.getDeclaredMethods("getParameterNames")) {
      // Every getParameterNames overload is instrumented, and within each one any call named put
      // is rewritten, whatever its receiver.
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("put".equals(m.getMethodName())) {
            // The put still runs first and its result is kept in $_. Registration then casts the
            // key to Class, so a put whose first argument is not a Class would fail with
            // ClassCastException.
            m.replace("$_ = $proceed($$);" +
                      "ReloaderFactory.getInstance().addClassReloadListener((Class) $1, weakCel);");
          }
        }
      });
    }
    
    // methods of the ClassEventListener interface.
    ctClass.addMethod(CtNewMethod.make(
      "public int priority() {" +
      "  return ClassEventListener.PRIORITY_CORE + 9900;" +
      "}",
      ctClass
    ));

    // The event type and change types are ignored, so any event for a registered class removes its
    // entry.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class clazz, Collection changeTypes) {" +
      "  parameterNamesCache.remove(clazz);" +
      "}",
      ctClass
    ));
  }
}
