/*
 * Rewrites Spring's singleton registry class as it loads, so that it records each registered
 * singleton and its bean's class hierarchy, and so that destroying singletons while bean
 * definitions are reloading hands beans to a disposer instead of destroying them. Two synchronized
 * collections are added as fields: a class set, filled by addSingleton and jrSaveSingleton, and a
 * name-to-BeanWithDefinition map, returned by jrGetSingletons. removeSingleton drops the map
 * entry, destroySingletons clears both collections, and registerSingleton removes the old
 * singleton first during a reload. patchDestroySingletons builds look-up-only copies of
 * destroySingleton and destroyBean that route disposal through the reloader.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.VersionStats;

public class DefaultSingletonBeanRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings compiled below use short names such as
    // RootBeanDefinition, Logger and JrBeanReloader; the entries for DisposableBean and
    // VersionStats name single classes rather than packages.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.springframework.beans.factory.DisposableBean");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.beans");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(VersionStats.class.getName());
    
    // Reports the spring-beans implementation version after construction, passing the processed
    // class as the reference class.
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
          "{ VersionStats.reportPackageImplVersion(\"spring-beans\", " + ctClass.getName() + ".class); }");
    
    // Both fields are synchronized views, so single add, contains, put and remove calls need no
    // outer lock.
    ctClass.addField(CtField.make("private Collection jrSingletonClasses = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addField(CtField.make("private Map jrSingletons = Collections.synchronizedMap(new HashMap());", ctClass));
    // A null bean, or one that unwraps to null, records nothing. Only the concrete class is tested
    // before the whole hierarchy is added. For example, if B extends A and B is already present,
    // the call returns at once. Otherwise B, A and whatever else getClassHierarchy returns are
    // added in one step.
    ctClass.addMethod(CtNewMethod.make(
          "public void jrSaveSingletonClass(Object bean) {" +
          "  if (bean == null)" +
          "    return;" +
          "  Object o = JrBeanWrapper.unwrap(bean);" +
          "  if (o == null)" +
          "    return;" +
          "  Class c = o.getClass();" +
          "  if (jrSingletonClasses.contains(c))" +
          "    return;" +
          "  jrSingletonClasses.addAll(ClassReflectionUtil.getClassHierarchy(c));" +
          "}",
        ctClass));
    // $1, $2 and $3 are the name, definition and bean. A second call with the same name replaces
    // the earlier BeanWithDefinition.
    ctClass.addMethod(CtNewMethod.make(
          "public void jrSaveSingleton(String name, RootBeanDefinition bd, Object bean) {" +
          "  jrSaveSingletonClass($3);" +
          "  jrSingletons.put($1, new BeanWithDefinition($2, $3));" +
          "}",
        ctClass));
    // Returns the live synchronized map itself, so callers that iterate it must synchronize on it.
    ctClass.addMethod(CtNewMethod.make(
          "public Map jrGetSingletons() {" +
          "  return jrSingletons;" +
          "}",
        ctClass));
    
    // Must run before the insertBefore on destroySingletons below only in the sense that it
    // patches other methods; it copies destroySingleton before that method gets its reload skip.
    patchDestroySingletons(ctClass);
    
    // $2 is the singleton object; this fills the class set even for singletons that never pass
    // through jrSaveSingleton.
    ctClass.getDeclaredMethod("addSingleton").insertAfter(
        "jrSaveSingletonClass($2);");
    // The test is an exact Class match against the recorded hierarchies, so superclasses of any
    // saved bean also answer true.
    ctClass.addMethod(CtNewMethod.make(
          "public boolean hasSingletonClass(Class c) {" +
          "  return jrSingletonClasses.contains(c);" +
          "}",
        ctClass));
    // During a reload the existing singleton of that name is removed first, so re-registering
    // under the same name does not collide with the old entry.
    ctClass.getDeclaredMethod("registerSingleton").insertBefore(
          "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
          "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
          "  log.trace(\"Removing singleton for re-registering: \" + $1);" +
          "  removeSingleton($1);" +
          "}");
    // Keeps jrSingletons in step with the registry when a single singleton is removed.
    ctClass.getDeclaredMethod("removeSingleton").insertBefore(
          "jrSingletons.remove($1);");
    // Clears the tracking collections before the original body destroys everything.
    ctClass.getDeclaredMethod("destroySingletons").insertBefore(
          "jrSingletonClasses.clear();" +
          "jrSingletons.clear();");
  }
  
  private void patchDestroySingletons(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Copy the functions to destroy one singleton and to destroy singleton bean
    CtMethod destroySingleton = ctClass.getDeclaredMethod("destroySingleton");
    // The copy is taken here, before destroySingleton receives the reload skip at the end of this
    // method, so jrDestroySingleton does not return early.
    CtMethod destroySingletonCopy = CtNewMethod.copy(destroySingleton, "jrDestroySingleton", ctClass, null);
    ctClass.addMethod(destroySingletonCopy);
    
    CtMethod destroyBean = ctClass.getDeclaredMethod("destroyBean");
    CtMethod destroyBeanCopy = CtNewMethod.copy(destroyBean, "jrDestroyBean", ctClass, null);
    ctClass.addMethod(destroyBeanCopy);
    
    // Change jrDestroySingleton not to call destroyBean, but our jrDestroyBean
    destroySingletonCopy.instrument(new JavassistUtil.MethodCallReplaceEditor("destroyBean", "{ jrDestroyBean($1, $2); }"));
    // And also not to remove anything, only look it up
    destroySingletonCopy.instrument(new JavassistUtil.MethodCallReplaceEditor("remove", "{ $_ = $0.get($1); }"));
    
    // If the registry declares no containedBeanMap field, the disposer receives an empty map in
    // its place.
    String contanedBeanMap;
    if (JavassistUtil.hasDeclaredField(ctClass, "containedBeanMap")) {
      contanedBeanMap = "containedBeanMap";
    } else {
      // no containedBeanMap field, pass an empty map
      contanedBeanMap = "java.util.Collections.emptyMap()";
    }
    // Prevent jrDestroyBean from destroying bean, register it for later disposal instead
    destroyBeanCopy.instrument(new JavassistUtil.MethodCallReplaceEditor("destroy",
      "if (this instanceof JrDefaultListableBeanFactory && ((JrDefaultListableBeanFactory)this).getReloader() != null) {" +
      "  JrBeanReloader reloader = ((JrDefaultListableBeanFactory)this).getReloader();" +
      "  reloader.getBeanDisposer().registerToDispose(beanName, disposableBeans, "+ contanedBeanMap + ");" +
      "} else {" +
      "  $_ = $proceed($$);" +
      "}"));
    
    // Skip destroySingleton during reloading
    destroySingleton.insertBefore(
      "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
      "  Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
      "  log.trace(\"Skip destroying singleton on reloading: \" + $1);" +
      "  return;" +
      "}");
  }

}
