/*
 * Rewrites the reactive handler-method mapping registry class as it loads, adding two interfaces
 * and compiling a method for each from Javassist source strings. These strings are compiled
 * against the target class, so every field and method they name must exist in it. Optional fields
 * and the getMappings getter are checked first, and that choice sets which source gets compiled.
 */
package org.zeroturnaround.javarebel.integration.spring.reactive.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.spring.reactive.JrMappingRegistry;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.handlermethod.JrResettable;

/**
 * Processes the mapping registry of the Spring reactive
 * org.springframework.web.reactive.result.method.AbstractHandlerMethodMapping.
 *
 * This CBP makes the mappings in this registry resettable (via JrResettable) and enriches
 * the class with JrMappingRegistry interface to get the most recent mappings.
 * Where the registry has a getMappings() getter it is used directly; otherwise the mappings
 * are built from getRegistrations(), taking the handler method from each registration object.
 */
public class MappingRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    implementJrResettable(cp, ctClass);
    implementJrMappingRegistry(cp, ctClass);
  }

  private void implementJrResettable(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrResettable.class.getName()));
    // The reset body is put together for each class. The mappingLookup and pathLookup clears are
    // added only when those fields are declared, but registry, corsLookup and readWriteLock are
    // always used, so the target must declare them. While the write lock is held, no thread
    // holding the read lock can see maps that are only partly cleared.
    ctClass.addMethod(CtNewMethod.make(
      "public void reset() {" +
      "  this.readWriteLock.writeLock().lock();" +
      "  try {" +
      "    registry.clear();" +
      (JavassistUtil.hasDeclaredField(ctClass, "mappingLookup") ? "mappingLookup.clear();" : "") +
      (JavassistUtil.hasDeclaredField(ctClass, "pathLookup") ? "pathLookup.clear();" : "") +
      "    corsLookup.clear();" +
      "  }" +
      "  finally {" +
      "    this.readWriteLock.writeLock().unlock();" +
      "  }" +
      "}",
      ctClass
    ));
  }

  private void implementJrMappingRegistry(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // These imports let the generated source use short names like Map, HashMap and Iterator. The
    // nested registration class is written with $, the form Javassist uses for inner class names.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.web.reactive.result.method.AbstractHandlerMethodMapping$MappingRegistration");

    ctClass.addInterface(cp.get(JrMappingRegistry.class.getName()));
    // Only a getMappings declared in this class counts here. An inherited getMappings does not, so
    // that case falls through to the registrations branch.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getMappings")) {
      ctClass.addMethod(CtNewMethod.make(
        "public Map jrGetHandlerMappings() {" +
        "  return getMappings();" +
        "}",
        ctClass
      ));
    }
    else {
      // A new map is built on every call, using the same keys as the registrations. A null
      // registration gives that key a null value, so getHandlerMethod is never called on null.
      ctClass.addMethod(CtNewMethod.make(
        "public Map jrGetHandlerMappings() {" +
        "  Map registrations = getRegistrations();" +
        "  Map result = new HashMap(registrations.size());" +
        "  for (Iterator it = getRegistrations().entrySet().iterator(); it.hasNext(); ) {" +
        "    Map$Entry entry = (Map$Entry) it.next();" +
        "    AbstractHandlerMethodMapping$MappingRegistration value = (AbstractHandlerMethodMapping$MappingRegistration) entry.getValue();" +
        "    if (value == null) {" +
        "      result.put(entry.getKey(), null);" +
        "    }" +
        "    else {" +
        "      result.put(entry.getKey(), value.getHandlerMethod());" +
        "    }" +
        "  }" +
        "  return result;" +
        "}",
        ctClass
      ));
    }
  }
}
