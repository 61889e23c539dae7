/*
 * Edits Spring's `PathMatchingResourcePatternResolver` in two ways. First, it moves the original
 * `findPathMatchingResources` body into `_findPathMatchingResources` and wraps it so every result
 * passes through `PathMatchingResourcePatternResolverUtil.filter`. Second, only when the
 * component-scan parser class can be loaded, it stops jar and VFS lookups from returning anything
 * while `AnnotationBeanDefinitionManager.isScanning()` is true. The first step must run before the
 * second, because the VFS edit targets the copied method.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Support annotation based classpath scanning exclusions for
 * PathMatchingResourcePatternResolver
 */
public class PathMatchingResourcePatternResolverCBP extends JavassistClassBytecodeProcessor {

  /**
   * Lazily cached Class objects shared by all instances; once set, `loadClass` is not called again
   * for that name.
   */
  static Class annotationBeanDefinitionManagerClass;
  static Class componentScanBeanDefinitionParserClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring");

    // enable filtering of the found resources
    try {
      // A resolver without this method raises `NotFoundException`; filtering is then skipped, and
      // the later lookup of `_findPathMatchingResources` also fails and is skipped.
      CtMethod origMethod = ctClass.getDeclaredMethod("findPathMatchingResources");
      // The copy is made before `setBody`, so the original logic survives under the new name and
      // the new body can still call it with the same pattern `$1`.
      CtMethod copyMethod = CtNewMethod.copy(origMethod, "_findPathMatchingResources", ctClass, null);
      ctClass.addMethod(copyMethod);
      origMethod.setBody(
          "{" +
              "  String rootDirPath = determineRootDir($1);" +
              "  Resource[] rootDirResources = getResources(rootDirPath);" +
              "  Resource[] result = _findPathMatchingResources($1);" +
              "  return PathMatchingResourcePatternResolverUtil.filter(this, rootDirPath, rootDirResources, result);" +
              "}");
    } catch (NotFoundException e) {
    }

    // bypass annotation scanning during baseline startup
    if (isAnnotationBeanDefinitionEnabled()) {
      // Needed for the unqualified `Collections` and `Collection` in the injected code.
      cp.importPackage("java.util");
      try {
        // While scanning, the method returns `Collections.EMPTY_SET` without running its body,
        // logging `$2` and `$1` only when the logger is enabled.
        CtMethod m = ctClass.getDeclaredMethod("doFindPathMatchingJarResources");
        m.insertBefore("{" +
            "  if (" + (annotationBeanDefinitionManagerClass == null ? (annotationBeanDefinitionManagerClass = loadClass("org.zeroturnaround.javarebel.integration.spring.AnnotationBeanDefinitionManager")) : annotationBeanDefinitionManagerClass).getName() + ".isScanning()) {" +
            "    Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
            "    if (log.isEnabled())" +
            "      log.log(\"Skipping annotation scan for '\" + $2 + \"' in \" + $1);" +
            "    return Collections.EMPTY_SET;" +
            "  }" +
            "}");
      } catch (NotFoundException e) {
      }
      try {
        cp.importPackage("org.zeroturnaround.javarebel.support");
        CtMethod m = ctClass.getDeclaredMethod("_findPathMatchingResources");
        // Only calls to `findMatchingResources` on the VFS matching delegate are rewritten. During
        // a scan, a root whose URL is not a `file:` URL yields an empty set. A `file:` root, or
        // any call made outside a scan, reaches the original call through `$proceed`.
        m.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("findMatchingResources".equals(m.getMethodName()) &&
                "org.springframework.core.io.support.PathMatchingResourcePatternResolver$VfsResourceMatchingDelegate".equals(m.getClassName())) {
              m.replace("{" +
                  "  Collection result = null;" +
                  "  if (" + (annotationBeanDefinitionManagerClass==null?(annotationBeanDefinitionManagerClass=loadClass("org.zeroturnaround.javarebel.integration.spring.AnnotationBeanDefinitionManager")):annotationBeanDefinitionManagerClass).getName() + ".isScanning() && !ResourceUtils.isFileURL($1.getURL())) {" +
                  "    Logger log = LoggerFactory.getInstance().productPrefix(\"Spring\");" +
                  "    if (log.isEnabled())" +
                  "      log.log(\"Skipping annotation scan for '\" + $2 + \"' in \" + $1);" +
                  "    result = Collections.EMPTY_SET;" +
                  "  }" +
                  "  if (result == null) {" +
                  "    result = " + "$proceed($$);" +
                  "  }" +
                  "  $_ = result;" +
                  "}");
            }
          }
        });
      } catch (NotFoundException e) {
      }
    }
  }

  /**
   * Returns true only when `ComponentScanBeanDefinitionParser` resolves. A missing class surfaces
   * as the `NoClassDefFoundError` from `loadClass`, and other link failures are caught as
   * `LinkageError`. After one success the cached Class makes later checks return true without
   * loading anything.
   */
  private static boolean isAnnotationBeanDefinitionEnabled() {
    boolean result = false;
    try {
      ((componentScanBeanDefinitionParserClass==null?(componentScanBeanDefinitionParserClass=loadClass("org.springframework.context.annotation.ComponentScanBeanDefinitionParser")):componentScanBeanDefinitionParserClass)).getName();
      result = true;
    } catch (NoClassDefFoundError e) {
    } catch (LinkageError e) {
    }
    return result;
  }

  /**
   * Loads through `Class.forName` with this class's loader; a missing class becomes a
   * `NoClassDefFoundError` whose cause is the original exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
