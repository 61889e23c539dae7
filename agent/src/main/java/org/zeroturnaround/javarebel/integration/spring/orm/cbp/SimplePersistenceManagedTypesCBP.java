/*
 * Makes a simple persistence-managed-types class implement JrPersistenceManagedTypes. It adds
 * fields for the scanned packages, the class loader and the scanner, all null until their setters
 * are called, along with plain accessors for them. jrRescanClasses uses the stored scanner and
 * packages to produce a fresh instance instead of changing this one.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.spring.orm.JrPersistenceManagedTypes;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;

public class SimplePersistenceManagedTypesCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrPersistenceManagedTypes.class.getName()));

    cp.importPackage("org.springframework.orm.jpa.persistenceunit");
    cp.importPackage(SpringReloadInfo.class.getName());

    ctClass.addField(CtField.make(
        "private String[] jrPackagesToScan = null;", ctClass));
    ctClass.addField(CtField.make(
        "private ClassLoader jrClassLoader = null;", ctClass));
    ctClass.addField(CtField.make(
        "private Object scanner = null;", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public String[] jrGetPackagesToScan() { return this.jrPackagesToScan; }",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void jrSetPackagesToScan(String[] jrPackagesToScan) { this.jrPackagesToScan = jrPackagesToScan; }",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public ClassLoader jrGetClassLoader() { return jrClassLoader; }",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void jrSetClassLoader(ClassLoader cl) { this.jrClassLoader = cl; }",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void jrSetScanner(Object scanner) { this.scanner = scanner; }",
        ctClass));

    // Requires jrSetScanner to have been called first, because scan is invoked on the stored
    // object. The new result's class names and packages then receive this instance's entries as
    // well. The reload markers are closed in finally even if the scan throws.
    ctClass.addMethod(CtNewMethod.make(
        "public Object jrRescanClasses() {" +
            "  SpringReloadInfo.reloadStarted();" +
            "  try {" +
            "    PersistenceManagedTypes n = ((PersistenceManagedTypesScanner)scanner).scan(jrPackagesToScan);" +
            "    n.getManagedClassNames().addAll(this.getManagedClassNames());" +
            "    n.getManagedPackages().addAll(this.getManagedPackages());" +
            "    return n;" +
            "  } finally {" +
            "    SpringReloadInfo.reloadEnded();" +
            "  }" +
            "}",
        ctClass));
  }
}
