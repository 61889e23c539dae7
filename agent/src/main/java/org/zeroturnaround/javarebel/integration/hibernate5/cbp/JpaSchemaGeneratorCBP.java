/*
 * Rewrites performGeneration with Javassist so that, during a ReloadContext reload, schema
 * generation runs outside the caller's JTA transaction. The original body is kept as
 * __performGeneration. Outside a reload the new body just delegates to it. During a reload it gets
 * the TransactionManager through JtaPlatform, suspends the current transaction, runs generation
 * with failures only logged, then resumes. Nothing is patched when JtaPlatform or its
 * retrieveTransactionManager method cannot be found.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JpaSchemaGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the injected source use short names such as Logger, LoggerFactory and
        // JtaPlatform.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.util");
        cp.importPackage("org.hibernate.service");
        cp.importPackage("org.hibernate.service.jta.platform.spi");
        cp.importPackage("org.hibernate.engine.transaction.jta.platform.spi");

        // Make sure these classes are available
        final CtClass jtaPlatform =
            cp.getOrNull("org.hibernate.engine.transaction.jta.platform.spi.JtaPlatform");
        final CtMethod retrieveTransactionManager =
            jtaPlatform != null ? JavassistUtil.getDeclaredMethod(jtaPlatform, "retrieveTransactionManager") : null;
        // Skip patching when JtaPlatform.retrieveTransactionManager is not available
        if (retrieveTransactionManager == null) {
            return;
        }
        // Imports the packages named in retrieveTransactionManager's signature, so
        // TransactionManager and Transaction in the injected source resolve to whichever
        // transaction API that Hibernate build uses.
        JavassistUtil.importSignatureUsedPackage(cp, retrieveTransactionManager);

        // A static logger field is added for the injected body.
        ctClass.addField(CtField
            .make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hibernate\");", ctClass));

        // We copy the original method to __performGeneration and replace
        // the body of the original one: outside a reload it just delegates,
        // during a reload it first suspends any active transaction
        // and then resumes it if one was suspended.

        CtMethod m = ctClass.getDeclaredMethod("performGeneration");
        CtMethod copyMethod = CtNewMethod.copy(m, "__performGeneration", ctClass, null);
        // The copy must be added before setBody, because Javassist compiles the new body at once
        // and it calls __performGeneration.
        ctClass.addMethod(copyMethod);

        // $$ forwards all original arguments, and $3, the third parameter, must offer
        // getService(Class). If the manager lookup throws, the method returns without generating
        // at all. If suspend is unsupported, __tx stays null, generation still runs and no resume
        // follows. Generation errors are logged, not rethrown.
        m.setBody(
            "{" +
                "  if (!" + ReloadContext.class.getName() + ".isReloading()) {" +
                "    __performGeneration($$);" +
                "  }" +

                "  else {" +
                "    Object __manager = null;" +
                "    try {" +
                "      __manager = ((JtaPlatform) $3.getService(JtaPlatform.class)).retrieveTransactionManager();" +
                "    }" +
                "    catch (Exception e) {" +
                "      return;" +
                "    }" +
                "    jrLogger.info(\"TransactionManager: {}\", __manager);" +

                "    Object __tx = null;" +
                "    if (__manager != null) {" +
                "      jrLogger.info(\"Suspending transaction\");" +
                "      try {" +
                "        __tx = ((TransactionManager)__manager).suspend();" +
                "        jrLogger.info(\"Suspended transaction: {}\", __tx);" +
                "      }" +
                "      catch (UnsupportedOperationException ex) {" +
                "        jrLogger.info(\"TransactionManager suspending not allowed for : {}\", __manager);" +
                "      }" +
                "    }" +
                "    try {" +
                "      __performGeneration($$);" +
                "    }" +
                "    catch (Exception e) {" +
                "      jrLogger.error(\"Schema generation failed\", e);" +
                "    }" +
                "    finally {" +
                "      if (__manager != null && __tx != null) {" +
                "        jrLogger.info(\"Resuming transaction\");" +
                "        ((TransactionManager)__manager).resume((Transaction)__tx);" +
                "        jrLogger.info(\"Resumed transaction\");" +
                "      }" +
                "    }" +

                "  }" + // end-else

                "}" // end-method
        );
    }

    @Override
    protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // Cached processing is keyed on the JtaPlatform class and on both the jakarta and javax
        // TransactionManager classes, the types the patch is compiled against.
        return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnClasses(
            cp,
            new String[] {
                "org.hibernate.engine.transaction.jta.platform.spi.JtaPlatform",
                "jakarta.transaction.TransactionManager",
                "javax.transaction.TransactionManager"});
    }
}
