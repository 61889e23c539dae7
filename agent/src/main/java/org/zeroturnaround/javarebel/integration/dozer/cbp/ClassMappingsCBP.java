/*
 * Patches Dozer's ClassMappings cache so that default mappings created for a class are removed
 * when that class is reloaded. Before running, the patched addDefault files both direction keys
 * under each of its two classes in an added map. The class becomes a class-event listener and is
 * registered after construction. On an event for a recorded class, it removes those keys from
 * classMappings.
 */
package org.zeroturnaround.javarebel.integration.dozer.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.dozer.DozerPlugin;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassMappingsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + DozerPlugin.PRODUCT_PREFIX + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    
    // Without addDefault there is nothing to track, so the class is left unpatched and the skip is
    // logged.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "addDefault")) {
      LoggerFactory.getLogger(DozerPlugin.PRODUCT_PREFIX).info("ClassMappingsCBP ignored, no '" + "addDefault" + "' method found.");
      return;
    }
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("java.util");

    // Maps a Class to the Set of mapping keys recorded for it, read by event callbacks and written
    // by addDefault.
    ctClass.addField(CtField.make("private final Map jrDefaultBindings = new ConcurrentHashMap();", ctClass));
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // Any event type e triggers invalidation. The keys are copied to a list before removal, and
    // the set itself stays in jrDefaultBindings, so a later event for the same class removes the
    // same keys again.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int e, Class klass) {   " +
                                       "Set keySet = (Set)jrDefaultBindings.get(klass);  " +
                                       "if (keySet != null) {    " + LOG + ".info(\"Invalidating default class mappings for \" + klass);    " +
                                       "List keys = new ArrayList(keySet);    for (int i = 0; i < keys.size(); i++) {      " +
                                       "String key = (String)keys.get(i);      classMappings.remove(key);    " +
                                       LOG + ".trace(\"Cleared mappings for \" + key);    }  }}",
        ctClass));

    // Inserted after the constructors, once the added field is initialised, so every instance is
    // registered for class reload events.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");

    // Creates the set for a class on first use. Because keys are kept in a set, repeated
    // addDefault calls for the same pair add no duplicates.
    ctClass.addMethod(CtNewMethod.make("private void jrAddBinding(Class klass, String key1, String key2) {  " +
                                       "Set keys = (Set)jrDefaultBindings.get(klass);  " +
                                       "if (keys == null) {    keys = new HashSet();    " + 
                                       "jrDefaultBindings.put(klass, keys);  }  " + 
                                       "keys.add(key1);  keys.add(key2);}",
        ctClass));

    // key1 and key2 cover both mapping directions. For classes A and B they come from createKey(A,
    // B) and createKey(B, A), and both are filed under A and under B, so reloading either class
    // clears both directions.
    ctClass.getDeclaredMethod("addDefault").insertBefore(
        "String key1 = keyFactory.createKey($1, $2);" +
        "String key2 = keyFactory.createKey($2, $1);" +
        "jrAddBinding($1, key1, key2);" +
        "jrAddBinding($2, key1, key2);"
        );
  }
}
