/*
 * Makes the persistence unit info class implement JrPersistenceUnitInfo by adding a private
 * jrScanned collection with a plain setter and getter.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.spring.orm.JrPersistenceUnitInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SpringPersistenceUnitInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the injected source name Collection unqualified.
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrPersistenceUnitInfo.class.getName()));
    // The field starts null, so jrGetScanned returns null until jrSetScanned is called; the setter
    // stores the given reference as is.
    ctClass.addField(CtField.make("private Collection jrScanned;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrSetScanned(Collection files) {" +
        "  jrScanned = files;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Collection jrGetScanned() {" +
        "  return jrScanned;" +
        "}", ctClass));
  }
}
