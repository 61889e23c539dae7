/*
 * Turns each persistence context into a class-reload listener that, when a class is reloaded,
 * evicts the entities of exactly that class from its entity map. Constructors that call super
 * register the instance, wrapped by WeakUtil.weak, with the ReloaderFactory instance. A priority()
 * method is added, and onClassEvent is generated to fit the target class: the key type depends on
 * the class name, and both the entity read and the removal call depend on whether getEntityHolder
 * is declared.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StatefulPersistenceContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Registers each persistence context as a class reload listener that removes entities of a reloaded class from
   * the entity map. The listener is registered with a priority above the default one.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Registering only from super-calling constructors gives one registration per instance, even
      // when constructors delegate to each other.
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak($0));");
      }
    }

    ctClass.addMethod(CtNewMethod.make("public int priority() {return ClassEventListener.PRIORITY_DEFAULT + 10000;}",
            ctClass));

    // Only a class named org.hibernate.engine.internal.StatefulPersistenceContext casts keys to
    // the spi EntityKey; any other class name keeps org.hibernate.engine.EntityKey.
    String keyClass = "org.hibernate.engine.EntityKey";
    if ("org.hibernate.engine.internal.StatefulPersistenceContext".equals(ctClass.getName())) {
      keyClass = "org.hibernate.engine.spi.EntityKey";
    }

    String value = "e.getValue()";
    String remove = "removeEntity";
    // When getEntityHolder is declared, the generated code casts each map value to EntityHolder
    // and reads the entity through getEntity(), and it removes entries with removeEntityHolder
    // instead of removeEntity.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getEntityHolder")) {
      value = "((org.hibernate.engine.spi.EntityHolder) e.getValue()).getEntity()";
      remove = "removeEntityHolder";
    }

    // The loop walks a HashMap copy, so removing entries does not disturb the iterator. The class
    // match uses equals, so instances of subclasses are kept. A null entitiesByKey returns at
    // once, and a ConcurrentModificationException is logged at trace level and ends the pass.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) { " +
            " if (entitiesByKey == null) " +
            "   return; " +
            " try { " +
            "   for (Iterator it = new HashMap(entitiesByKey).entrySet().iterator(); it.hasNext();) { " +
            "     java.util.Map.Entry e = (java.util.Map.Entry) it.next(); " +
            "     Object entity = " + value + "; " +
            "     if (entity != null && clazz.equals(entity.getClass())) { " +
            "       " + remove + "((" + keyClass + ") e.getKey()); " +
            "     } " +
            "   } " +
            " } catch (ConcurrentModificationException e) { " +
            "   LoggerFactory.getLogger(\"Hibernate\").trace(\"Skip flushing hibernate cache: \" + e);" +
            " }" +
            "}", ctClass));

  }

}
