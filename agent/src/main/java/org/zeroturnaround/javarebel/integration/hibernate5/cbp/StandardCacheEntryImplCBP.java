/*
 * Adds expiry tracking to a Hibernate cache entry class and makes it implement JrCacheEntry. A
 * static helper is shared by all entries, while each entry gets its own owner class and a volatile
 * expired flag. Constructors that call super and have Object as their last parameter, with five or
 * six parameters in all, record that argument's class. They do this only when the reloader treats
 * that class as reloadable, and they also register the entry with the helper. Every other
 * constructor sets the class to null, so isExpired always returns false for those entries.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.hibernate5.JrCacheEntry;
import org.zeroturnaround.javarebel.integration.hibernate5.StandardCacheEntryImplHelper;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StandardCacheEntryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage(StandardCacheEntryImplHelper.class.getName());
    classPool.importPackage(JrCacheEntry.class.getName());

    ctClass.addField(CtField.make("private static final StandardCacheEntryImplHelper jrHelper = new StandardCacheEntryImplHelper();", ctClass));
    // Because the field is final, every constructor must assign it, which is why the else branch
    // below also sets it.
    ctClass.addField(CtField.make("private final Class jrClass;", ctClass));
    // The field is volatile so that an expiry set by one thread is seen by readers on other
    // threads.
    ctClass.addField(CtField.make("private volatile boolean jrExpired;", ctClass));

    ctClass.addMethod(CtMethod.make("public void setExpired() {" +
      "  jrExpired = true;" +
      "}",
      ctClass));
    // An entry with no reloadable owner class never reports expiry, even after setExpired.
    ctClass.addMethod(CtMethod.make("public boolean isExpired() {" +
      "  return jrClass != null && jrExpired;" +
      "}",
      ctClass));

    ctClass.addInterface(classPool.get(JrCacheEntry.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      CtClass[] parameterTypes = constructor.getParameterTypes();
      // Constructors that delegate through this(...) are left out, so jrClass is assigned only
      // once during construction.
      if (constructor.callsSuper()
              &&
              (
                      (parameterTypes.length == 6 && parameterTypes[5].equals(classPool.get(Object.class.getName())))
                              ||
                              (parameterTypes.length == 5 && parameterTypes[4].equals(classPool.get(Object.class.getName())))
              )) {
        // This builds the Javassist name of the last parameter; a six-parameter constructor gives
        // $6, and a five-parameter one gives $5.
        String ownerParam = "$" + parameterTypes.length;
        // $0 is the entry under construction, registered with the helper under its owner's class.
        constructor.insertAfter("Class klass = null;" +
                "if (" + ownerParam + " != null && ReloaderFactory.getInstance().isReloadableClass(" + ownerParam + ".getClass())) {" +
                "  klass = " + ownerParam + ".getClass();" +
                "  jrHelper.register(klass, (JrCacheEntry)$0);" +
                "}" +
                "jrClass = klass;"
        );
      } else {
        constructor.insertAfter("jrClass = null;");
      }
    }
  }
}
