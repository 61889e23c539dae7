/*
 * Wraps the scan method of a persistence-managed-types scanner so that each scan runs with this
 * instance's ScannedClassManager registered in JrScannerManager. The scanner is entered before the
 * body and exited in a finally block. When the result is a JrPersistenceManagedTypes, it is tagged
 * with the scanned packages, this scanner and its class loader, so it can rescan itself later.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.springframework.core.annotation.JrScannerManager;
import org.springframework.core.ScannedClassManager;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.spring.orm.JrPersistenceManagedTypes;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PersistenceManagedTypesScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(JrPersistenceManagedTypes.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(ScannedClassManager.class.getName());
    cp.importPackage(JrScannerManager.class.getName());

    // Each scanner instance gets its own ScannedClassManager, which every scan call on that
    // instance reuses.
    ctClass.addField(CtField.make(
        "private final ScannedClassManager scanner = new ScannedClassManager();", ctClass));

    CtMethod scan = ctClass.getDeclaredMethod("scan");

    scan.insertBefore("JrScannerManager.enterScanner(scanner);" +
        "scanner.isDirty();");
    // Passing true runs this block as finally, so exitScanner always pairs with enterScanner. $1
    // is the packages argument given to scan.
    scan.insertAfter("JrScannerManager.exitScanner();" +
        "scanner.clearDirty();" +
        "if ($_ instanceof JrPersistenceManagedTypes) {" +
        "  ((JrPersistenceManagedTypes)$_).jrSetPackagesToScan($1);" +
        "  ((JrPersistenceManagedTypes)$_).jrSetScanner(this);" +
        "  ((JrPersistenceManagedTypes)$_).jrSetClassLoader(resourcePatternResolver.getClassLoader());" +
        "}",
        true);
  }
}
