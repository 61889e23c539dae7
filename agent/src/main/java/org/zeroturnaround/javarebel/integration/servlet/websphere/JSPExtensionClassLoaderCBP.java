/*
 * Patches a WebSphere JSP class loader's bytecode so that it registers itself with the
 * integration, serves reloadable classes and answers local resource requests. An existing
 * getClassResource method marks a class as already patched, so the body runs only once per class.
 * The patch adds the ClassResourceSource interface and registers every new instance. It puts a
 * reload lookup at the front of _loadClass and adds the three resource methods that the interface
 * needs.
 */
package org.zeroturnaround.javarebel.integration.servlet.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JSPExtensionClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Any failure other than the marker lookup's NotFoundException propagates out of process.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      ctClass.getDeclaredMethod("getClassResource");
    } catch (NotFoundException e) {
      // These imports let the injected source use short names such as IntegrationFactory, Resource
      // and ResourceUtil. They must be set before the source strings below are compiled.
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.util");
      cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

      // After this the class claims ClassResourceSource, so getClassResource, getLocalResource and
      // getLocalResources must all be added below.
      ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

      CtConstructor[] cs = ctClass.getConstructors();
      for (int i = 0; i < cs.length; i++) {
        // In the injected code, $0 is the instance being built. The loader is registered both as
        // the class loader and as its own resource source, after the constructor body has
        // finished.
        cs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);");
      }

      // reloading classes on _loadClass method if they are not null
      // this is the method that gets called by most external classes to load
      // the required classes
      ctClass.getDeclaredMethod("_loadClass",
        cp.get(new String[] {
          String.class.getName(), boolean.class.getName()})).
        insertBefore(
          "{ synchronized ($0) {" +
          "    Class result =" +
          "      findLoadedClass($1);" +
          "    if (result != null)" +
          "      return result;" +
          "    result = " +
          "      IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "    if (result != null) {" +
          "      if ($2)" +
          "         resolveClass(result);" +
          "      return result;" +
          "    }" +
          "}}");

      // this and the following methods serve local resource requests,
      // for JSP classes and other local resources
      ctClass.addMethod(
        CtNewMethod.make("public Resource getClassResource(String name) {" +
          "  if (!(name.startsWith(\"_ibmjsp\")" +
          " || name.startsWith(\"com.ibm._jsp\")" +
          " || name.startsWith(\"org.apache.jsp\")" +
          " || name.startsWith(\"com.ibm.ws.jsp.tagfile\")))" +
          " {" +
          "    return null;" +
          "  }" +
          "" +
          "  String classFile = null;" +
          "  if (name.startsWith(\"com.ibm._jsp.\" + $0.className)) {" +
          "    classFile = name.substring(\"com.ibm._jsp\".length() + 1) + \".class\";" +
          "  } else if (name.startsWith(\"org.apache.jsp.\" + $0.className)) {" +
          "    classFile = name.substring(\"org.apache.jsp\".length() + 1) + \".class\";" +
          "  } else {" +
          "    classFile = name.replace('.', '/') + \".class\";" +
          "  }" +
          "  return ResourceUtil.asResource(findResource(classFile));" +
          "}", ctClass));
      // Unlike getClassResource, this passes the name to findResource unchanged and has no
      // JSP-prefix filter. getClassResource turns a name such as "_ibmjsp.page" into
      // "_ibmjsp/page.class". It strips "com.ibm._jsp." or "org.apache.jsp." when the rest starts
      // with the loader's className.
      ctClass.addMethod(
        CtNewMethod.make("public Resource getLocalResource(String name) {" +
          "  return ResourceUtil.asResource(findResource(name));" +
          "}", ctClass));
      // Returns null for every name.
      ctClass.addMethod(
        CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
          "  return null;" +
          "}", ctClass));
    }
  }
}
