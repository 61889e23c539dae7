/*
 * Rewrites a class with Javassist so each configuration or mapping resource handed to its setters
 * is registered with MonitoredResourceManager before the setter body runs. It adds a private
 * helper first and then hooks every setter to call it. Each named setter must be declared on the
 * class itself, or getDeclaredMethod throws NotFoundException.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.hibernate;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;

public abstract class ConfigRegistration {

  public static void registerConfiguration(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    cp.importPackage("java.util");

    // $0 is the instance being configured; a null resource returns early and an IOException from
    // getURL is ignored, so nothing is registered.
    ctClass.addMethod(CtMethod.make("private void __registerConf(Resource r) {"
              + "  if (r == null)    return;"
              + "  try {" + MonitoredResourceManager.class.getName() + ".registerConf(r.getURL(), $0);"
              + "  }"
              + "  catch (IOException ignore) {}"
              + "}", ctClass));

    // insertBefore runs registration ahead of the setter's own code; $1 is the first argument.
    ctClass.getDeclaredMethod("setConfigLocation").insertBefore("__registerConf($1);");
    // Each element of the resource array argument is registered in turn.
    ctClass.getDeclaredMethod("setConfigLocations").insertBefore("for (int i = 0; i < $1.length; i++) {"
        + "  __registerConf($1[i]);"
        + "}");
    ctClass.getDeclaredMethod("setMappingLocations").insertBefore("for (int i = 0; i < $1.length; i++) {"
        + "  __registerConf($1[i]);"
        + "}");
    ctClass.getDeclaredMethod("setCacheableMappingLocations").insertBefore("for (int i = 0; i < $1.length; i++) {"
        + "  __registerConf($1[i]);"
        + "}");
    ctClass.getDeclaredMethod("setMappingJarLocations").insertBefore("for (int i = 0; i < $1.length; i++) {"
        + "  __registerConf($1[i]);"
        + "}");
    // Mapping resources arrive as classpath path strings, so each non-null entry is trimmed and
    // wrapped in a ClassPathResource; a null array is skipped.
    ctClass.getDeclaredMethod("setMappingResources").insertBefore("if ($1 != null) {"
        + "  for (int i = 0; i < $1.length; i++) {"
        + "    if ($1[i] != null) {"
        + "      __registerConf(new ClassPathResource($1[i].trim()));"
        + "    }"
        + "  }"
        + "}");
  }
}
