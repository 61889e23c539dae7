/*
 * Patches a class that holds a type field so that each instance listens for class events. Every
 * constructor registers a WeakReference to the new instance with the reloader, so the listener
 * list does not keep it alive. The added priority and onClassEvent methods implement
 * ClassEventListener. On a matching reload, onClassEvent reaches ReflectionUtil's static
 * methodCache by reflection and removes the entry keyed by this.type.
 */
package org.zeroturnaround.javarebel.integration.jbossel;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This hackfix removes ReflectionUtil method cache when the class is reloaded.
 */
public class ReflectionUtilMethodCacheCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {

    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("java.lang.reflect");
    pool.importPackage("java.lang.ref");

    // make it public
    ctClass.setModifiers((ctClass.getModifiers() & ~(Modifier.PROTECTED | Modifier.PRIVATE)) | Modifier.PUBLIC);

    ctClass.addInterface(pool.get(ClassEventListener.class.getName()));

    CtConstructor[] ctc = ctClass.getConstructors();
    for (int i = 0; i < ctc.length; i++) {
      // $0 is the instance being constructed; wrapping it weakly lets it be collected while still
      // registered.
      ctc[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }

    String code = "public int priority() {" +
            "  return ClassEventListener.PRIORITY_DEFAULT;" +
            "}";

    ctClass.addMethod(CtNewMethod.make(code, ctClass));

    // Returns early unless the event is a reload and the reloaded class is this.type or one of its
    // supertypes, so a reload of a parent class also clears a subclass's cached methods.
    code = "public void onClassEvent(int eventType, Class clazz) {" +
            "  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom(this.type)) return;" +
            "   Field f = org.jboss.el.util.ReflectionUtil.class.getDeclaredField(\"methodCache\");" +
            "  f.setAccessible(true);" +
            "  org.jboss.el.util.ReferenceCache rc = f.get(null);" +
            "  rc.remove(this.type);" +
            "}";
    ctClass.addMethod(CtNewMethod.make(code, ctClass));

  }

}
