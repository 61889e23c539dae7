/*
 * Rewrites the loaded class's bytecode with Javassist. The process method applies each of two
 * edits only when the class declares the members that edit calls or assigns, so class versions
 * lacking them pass through unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes MethodParameter.equals also compare parameter annotations and resets the
 * cached parameter name of reloadable classes so that it is discovered again.
 */
public class MethodParameterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    // These imports let the injected source below use short names such as HashSet and Arrays.
    pool.importPackage("java.util");
    pool.importPackage(clazz.getName());

    if (JavassistUtil.hasDeclaredMethod(clazz, "getParameterAnnotations") && JavassistUtil.hasDeclaredMethod(clazz, "equals")) {
      compareAnnotationsInEquals(clazz);
    }
    if (JavassistUtil.hasDeclaredMethod(clazz, "initParameterNameDiscovery") && JavassistUtil.hasDeclaredField(clazz, "parameterName") && JavassistUtil.hasDeclaredMethod(clazz, "getDeclaringClass")) {
      rediscoverParameterNameOfReloadableClass(clazz);
    }
  }

  private void rediscoverParameterNameOfReloadableClass(CtClass clazz) throws CannotCompileException, NotFoundException {
    // Runs before the original body; $1 is its first argument, so the cached name is cleared only
    // when that argument is non-null and the declaring class is reloadable.
    clazz.getDeclaredMethod("initParameterNameDiscovery").
      insertBefore("if ($1 != null && org.zeroturnaround.javarebel.ReloaderFactory.getInstance().isReloadableClass(getDeclaringClass())) { " +
          " this.parameterName = null;" +
          "}");
  }
  
  private void compareAnnotationsInEquals(CtClass clazz) throws CannotCompileException, NotFoundException {
    // Turning the annotation array into a set ignores order and duplicates, so [A, B] and [B, A]
    // compare equal.
    clazz.addMethod(CtMethod.make("private HashSet annotationSet() { " +
        " return new HashSet(Arrays.asList(getParameterAnnotations()));" + 
        "}", clazz));
    // Runs after the original equals; $_ holds its result, and &= can only turn true into false.
    clazz.getDeclaredMethod("equals").insertAfter(
        "if ($1 instanceof MethodParameter) { " +
          " MethodParameter other = (MethodParameter) $1; " +
          " $_ &= annotationSet().equals(other.annotationSet());" +
         "}");
  }

}
