/*
 * Rewrites a discoverable annotation handler class with Javassist so that it implements
 * JrAnnotationHandler and remembers which class names it has been given. Its addAnnotation is
 * patched to record each annotation's class name on entry and, during a Jetty reload, to apply
 * that annotation at once and report a servlet addition. The added jrHandlesClass then answers
 * from the recorded names.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jetty.servlet.JrAnnotationHandler;

/**
 * This CBP is used to add {@link org.zeroturnaround.javarebel.jetty.servlet.JrAnnotationHandler} interface to discoverable annotation handlers.
 * 
 */
public class AbstractDiscoverableAnnotationHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor  {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as Set, HashSet,
    // ReflectionUtil and JettyReloader.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.jetty.servlet");

    ctClass.addInterface(cp.get(JrAnnotationHandler.class.getName()));
    // Each handler instance starts with an empty set, and repeated names are stored once.
    ctClass.addField(CtField.make("private Set jrHandledClassNames = new HashSet();", ctClass));
    // $1 is addAnnotation's first argument, and its _className field is read reflectively. Because
    // this runs before the original body, the name is recorded even if that body later throws.
    ctClass.getDeclaredMethod("addAnnotation").insertBefore("String clsName = (String)ReflectionUtil.getFieldValue($1, \"_className\");jrHandledClassNames.add(clsName);");
    // This runs only when addAnnotation returns normally. Outside a reload it does nothing, and
    // the annotation is left to normal processing.
    ctClass.getDeclaredMethod("addAnnotation").insertAfter(
        "if (JettyReloader.isReloading()) {"
        + "  LoggerFactory.getLogger(\"Jetty\").info(\"Adding annotation \" + $1 + \" to resource \" + (String)ReflectionUtil.getFieldValue($1, \"_className\") + \" in \" + $0);"
        + "  $1.apply();"
        + "  ServletAddingUtil.servletAdded();"
        + "}");
    // This is an exact name lookup in the recorded set, so it is false for any class this instance
    // never received.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrHandlesClass(String className) {"
        + "  return jrHandledClassNames.contains(className);"
        + "}",
        ctClass));
  }
}
