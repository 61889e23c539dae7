/*
 * Replaces the whole body of the registry's assertNoDuplicate method, so a second persistence unit
 * whose name is already present is only reported through the logger and is never rejected.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractPersistenceUnitRegistryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // Both imports must come before setBody, because the injected source names LoggerFactory and
    // the nested BeanInfo type by short name and is compiled during that call.
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("weblogic.deployment");

    try {
      // $1 is looked up with the unit name $2, and $3 is the new unit's location, which is printed
      // beside the stored rootUrl.
      CtMethod method = ctClass.getDeclaredMethod("assertNoDuplicate");

      // Log duplicate persistence units instead of failing on them
      method.setBody("{" +
                     "  AbstractPersistenceUnitRegistry$BeanInfo localBeanInfo = " +
                     "(AbstractPersistenceUnitRegistry$BeanInfo)$1.get($2);" +
                     "  if (localBeanInfo != null) {" +
                     "    LoggerFactory.getInstance().echo(" +
                     "\"JRebel: ignoring duplicate persistence unit with name \" + $2 + \" in scope \" +" +
                     " this.scopeName + \". First PU location: \" + localBeanInfo.rootUrl + \". Second PU location: \" + $3" +
                     ");" +
                     "  }" +
                     "}"
          );
    }
    catch (NotFoundException e) {
    }

  }

}
