/*
 * For each of declaredMethodsCache and declaredFieldsCache that the class declares, adds a static
 * field and appends to the static initializer an assignment storing
 * ReflectionUtilsCacheClearer.init of that cache. A missing cache field is only logged.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.core.ReflectionUtilsCacheClearer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes sure that caches from ReflectionUtils are cleared during reload
 */
public class ReflectionUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The two assignments are collected into one string so the static initializer is changed at
    // most once.
    String insert = "";
    try {
      ctClass.getDeclaredField("declaredMethodsCache");
      ctClass.addField(CtField.make("private static Object __jrMethodsCacheClearer;", ctClass));
      insert += "__jrMethodsCacheClearer = " + ReflectionUtilsCacheClearer.class.getName() + ".init(declaredMethodsCache);";
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Spring").info("declaredMethodsCache does not exist");
    }
    try {
      ctClass.getDeclaredField("declaredFieldsCache");
      ctClass.addField(CtField.make("private static Object __jrFieldsCacheClearer;", ctClass));
      insert += "__jrFieldsCacheClearer = " + ReflectionUtilsCacheClearer.class.getName() + ".init(declaredFieldsCache);";
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Spring").info("declaredFieldsCache does not exist");
    }
    if (insert.length() > 0)  {
      // insertAfter places the code at the end of the static initializer, after that initializer's
      // earlier field assignments have run, so init receives the cache objects it sets.
      ctClass.getClassInitializer().insertAfter(insert);
    }
  }
}
