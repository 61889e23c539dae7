/*
 * Rewrites Jetty's discoverable annotation handler with Javassist. It records the class name of
 * each annotation passed to addAnnotation and exposes that record through the added
 * JrAnnotationHandler method jrHandlesClass. When the call happens during a JettyReloader reload,
 * it applies the annotation at once and signals ServletAddingUtil.
 */
package org.zeroturnaround.javarebel.integration.jetty.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.jetty.servlet.JettyPlugin;
import org.zeroturnaround.javarebel.jetty.servlet.JrAnnotationHandler;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractDiscoverableAnnotationHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The imported packages let the injected source strings use short names such as Set,
    // ReflectionUtil and JettyReloader.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.jetty");

    ctClass.addInterface(cp.get(JrAnnotationHandler.class.getName()));
    ctClass.addField(CtField.make("private Set jrHandledClassNames = new HashSet();", ctClass));

    // Reads the _className field of the first argument by reflection before the original body
    // runs.
    ctClass.getDeclaredMethod("addAnnotation").insertBefore(
      "String clsName = (String)ReflectionUtil.getFieldValue($1, \"_className\");"
    + "jrHandledClassNames.add(clsName);");

    // Injected after the original body on normal return; outside a reload the original behaviour
    // is unchanged.
    ctClass.getDeclaredMethod("addAnnotation").insertAfter(
      "if (JettyReloader.isReloading()) {"
    + "  LoggerFactory.getLogger(\"" + JettyPlugin.LOGGER_PRODUCT_PREFIX
          + "\").info(\"Adding annotation \" + $1 + \" to resource \" + (String)ReflectionUtil.getFieldValue($1, \"_className\") + \" in \" + $0);"
    + "  $1.apply();"
    + "  ServletAddingUtil.servletAdded();"
    + "}");

    ctClass.addMethod(CtNewMethod.make("public boolean jrHandlesClass(String className) {"
      + "  return jrHandledClassNames.contains(className);"
      + "}", ctClass));

  }
}
