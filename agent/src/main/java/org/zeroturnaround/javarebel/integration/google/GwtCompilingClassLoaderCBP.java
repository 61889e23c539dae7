/*
 * Rewrites a GWT compiling class loader with Javassist so the reloading integration can supply
 * classes and class bytes through it. Each constructor registers the new instance with
 * IntegrationFactory as a ClassResourceSource. findClass checks classes that are already loaded
 * and reloadable classes under a lock on the loader before its own body runs. findClassBytes falls
 * back to the thread context class loader when its original result is null.
 * implementClassResourceSource runs before the constructor hooks are inserted, so the cast to
 * ClassResourceSource in those hooks refers to an interface the class already declares.
 */
package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Weaver for the GWT compiling class loader.
 */
public class GwtCompilingClassLoaderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl,
      CtClass ctClass) throws Exception {
    // The import lets the injected source strings name IntegrationFactory and ClassResourceSource
    // without their package.
    cp.importPackage("org.zeroturnaround.javarebel");
    implementClassResourceSource(cp, ctClass);
    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // insertAfter appends to the constructor body, so the loader is registered only after the
      // original constructor finishes; $0 is the instance being built.
      ctConstructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }
    CtMethod ctMethod = ctClass.getDeclaredMethod("findClass");
    StringBuilder code = new StringBuilder();
    // The checks run in this order: script-only names fail at once, and bridge names are served
    // from BRIDGE_CLASS_NAMES. Next comes findLoadedClass, so a class this loader already defined
    // is returned unchanged, and then the integration's reloadable lookup. If every check yields
    // null, the original findClass body runs.
    code.append("if (this.scriptOnlyClasses.contains($1)) {")
      .append("  throw new ClassNotFoundException();")
      .append("}")
      .append("if (BRIDGE_CLASS_NAMES.containsKey($1)) {")
      .append("  return ((Class)BRIDGE_CLASS_NAMES.get($1));")
      .append("}")
      .append("{ synchronized ($0) {")
      .append("    Class result =")
      .append("      findLoadedClass($1);")
      .append("    if (result != null)")
      .append("      return result;")
      .append("    result = ")
      .append("      IntegrationFactory.getInstance().findReloadableClass($0, $1);")
      .append("    if (result != null)")
      .append("      return result;")
      .append("}")
      .append("}");

    ctMethod.insertBefore(code.toString());

    // The import makes CompiledClass and CompilationUnit resolvable in the fbcode source below.
    cp.importPackage("com.google.gwt.dev.javac");
    StringBuilder fbcode = new StringBuilder();
    CtMethod ctMethodFB = ctClass.getDeclaredMethod("findClassBytes");
    // $_ holds findClassBytes' original return value, and a non-null result is left alone. A null
    // result also stays null when GWT's compilation state has a compiled class for the name, or
    // when the unit is super-source or generated. Otherwise the bytes are read from the context
    // class loader, so "a.b.C" is looked up as "a/b/C.class".
    fbcode.append("if ($_ == null) {")
    .append("  String lookupClassName = canonicalizeClassName(className);")
    .append("  CompiledClass compiledClass =")
    .append(" compilationState.getClassFileMap().get(lookupClassName);")
    .append("  if (compiledClass != null) {")
    .append("    return null;")
    .append("  }")
    .append("  CompilationUnit unit = getUnitForClassName(lookupClassName);")
    .append("  if (unit != null && (unit.isSuperSource() || unit.isGenerated())) {")
    .append("    return null;")
    .append("  }")
    .append("  ClassLoader cl = Thread.currentThread().getContextClassLoader();")
    .append("  String name = className.replace('.', '/') + \".class\";")
    .append("  URL url = cl.getResource(name);")
    .append("  if (url != null) {")
    .append("     $_ = ResourceUtil.asResource(url).getBytes();")
    .append("  }")
    .append("}");
    ctMethodFB.insertAfter(fbcode.toString());
  }

  private void implementClassResourceSource(ClassPool ctClasses,
      CtClass pluginClass) throws CannotCompileException, NotFoundException {
    // java.net supplies URL, and the util package supplies ResourceUtil for the generated methods.
    ctClasses.importPackage("java.net");
    ctClasses.importPackage("org.zeroturnaround.javarebel.integration.util");
    pluginClass.addInterface(ctClasses.get("org.zeroturnaround.javarebel.ClassResourceSource"));

    StringBuilder code = new StringBuilder();
    // Class files are resolved through the thread context class loader rather than this loader.
    // Any Throwable is logged and turned into a null result.
    code.append("public Resource getClassResource(String className) {")
      .append("  try {")
      .append("    ClassLoader cl = Thread.currentThread().getContextClassLoader();")
      .append("    String name = className.replace('.', '/') + \".class\";")
      .append("    URL url = cl.getResource(name);")
      .append("    if (url != null) {")
      .append("      return ResourceUtil.asResource(url);")
      .append("    }")
      .append("  } catch (Throwable t) {")
      .append("    LoggerFactory.getInstance().error(t);")
      .append("  }")
      .append("  return null;")
      .append("}");
    CtMethod ctMethod = CtNewMethod.make(code.toString(), pluginClass);
    pluginClass.addMethod(ctMethod);

    // Both local-resource methods return null, so the integration gets no local resources from
    // this loader.
    ctMethod = CtNewMethod.make("public Resource getLocalResource(String name) { return null; }", pluginClass);
    pluginClass.addMethod(ctMethod);

    ctMethod = CtNewMethod.make("public Resource[] getLocalResources(String name) { return null; }", pluginClass);
    pluginClass.addMethod(ctMethod);
  }
}
