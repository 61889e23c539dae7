/*
 * Rewrites Spring's DefaultPersistenceUnitManager as it loads. It traces calls to
 * preparePersistenceUnitInfos with a stack. It changes how the default persistence unit root is
 * chosen when several class path roots exist. It wraps buildDefaultPersistenceUnitInfo in a
 * JrScannerContext so that the roots scanned while building are attached to the resulting
 * JrPersistenceUnitInfo.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.springframework.core.JrScannerContext;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.orm.JrPersistenceUnitInfo;
import org.zeroturnaround.javarebel.integration.spring.orm.SpringOrmPlugin;
import org.zeroturnaround.javarebel.integration.spring.orm.helpers.PersistenceRootLookup;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DefaultPersistenceUnitManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports let the inserted source use short names such as Resource, StringUtils and
    // LoggerFactory.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The new Throwable carries the caller's stack into the trace entry without throwing.
    ctClass.getDeclaredMethod("preparePersistenceUnitInfos").insertBefore("LoggerFactory.getLogger(\"" + SpringOrmPlugin.LOGGER_PRODUCT_PREFIX + "\").trace(\"loadTimeWeaver=\" + loadTimeWeaver + \", resourcePatternResolver=\" + resourcePatternResolver + \", rpr.classLoader=\" + resourcePatternResolver.getClassLoader(), new Throwable());");

    // Checked once while instrumenting, so the packagesToScan branch is emitted only into classes
    // that declare that field and the source compiles against either form.
    final boolean hasScan = JavassistUtil.hasDeclaredField(ctClass, "packagesToScan");

    ctClass.getDeclaredMethod("determineDefaultPersistenceUnitRootUrl").instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Rewrites every getResource call inside determineDefaultPersistenceUnitRootUrl.
        if ("getResource".equals(m.getMethodName())) {
          // The original call always runs first. Only an argument of exactly "classpath:" with
          // more than one "classpath*:" root changes the result. With exactly one persistence XML
          // location, "classpath*:" is rewritten to "classpath:"; for example
          // "classpath*:META-INF/persistence.xml" becomes "classpath:META-INF/persistence.xml". If
          // that file exists, it picks the root and package scanning is skipped. Otherwise
          // non-empty packagesToScan picks the root.
          m.replace(
              "$_ = $proceed($$);" +
              "if (\"classpath:\".equals($1)) {" +
              "  Resource[] reses = $0.getResources(\"classpath*:\");" +
              "  boolean scan = true;" +
              "  if (reses.length > 1) {" +
              "    if (persistenceXmlLocations.length == 1) {" +
              "      String pxmlPath = StringUtils.replace(persistenceXmlLocations[0], \"classpath*:\", \"classpath:\");" +
              "      Resource persistenceXml = $0.getResource(pxmlPath);" +
              "      if (persistenceXml.exists()) {" +
              "        $_ = " + PersistenceRootLookup.class.getName() + ".pickBest(reses, $_, persistenceXml);" +
              "        scan = false;" +
              "      }" +
              "    }" +
              (hasScan ? "    if (packagesToScan != null && packagesToScan.length > 0 && scan) {" +
              "      $_ = " + PersistenceRootLookup.class.getName() + ".pickBest(reses, $_, packagesToScan);" +
              "    }" : "") +
              "  }" +
              "}");
        }
      }

    });

    // JavassistUtil returns null for a missing method, so classes without it are skipped.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "buildDefaultPersistenceUnitInfo");
    if (m != null) {
      m.insertBefore(JrScannerContext.class.getName() + ".enter();");
      // The true flag makes exit run in finally, so the context is always left. Roots are attached
      // only when non-null and the result is a JrPersistenceUnitInfo.
      m.insertAfter("Collection roots = " + JrScannerContext.class.getName() + ".exit();" +
                    "if (roots != null && $_ instanceof " + JrPersistenceUnitInfo.class.getName() + ") {" +
                    "  ((" + JrPersistenceUnitInfo.class.getName() + ") $_).jrSetScanned(roots);" +
                    "}", true);
    }
  }
}
