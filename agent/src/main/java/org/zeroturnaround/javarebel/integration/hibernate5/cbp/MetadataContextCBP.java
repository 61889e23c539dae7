/*
 * Rewrites a class that declares populateStaticMetamodel so that, during a reload, the method
 * returns at once unless ReloadInfo already records a static metamodel class. It also records such
 * a class whenever a forName call inside the method returns, and wraps the method in a stopwatch.
 * A class without the method is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

// Skips building the static metamodel during a reload when no static metamodel class was found before.
public class MetadataContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "populateStaticMetamodel");
        // Returning here also keeps the logger field from being added to classes that have nothing
        // to patch.
        if (m == null) {
            return;
        }

        // This import lets the injected field source name Logger and LoggerFactory without a
        // package prefix.
        cp.importPackage("org.zeroturnaround.javarebel");
        ctClass.addField(CtField.make(
                "private static final Logger jrLogger = LoggerFactory.getLogger(\"Hibernate\");",
                ctClass));
        // Outside a reload the guard always lets the body run; during a reload it skips the body
        // only while no metamodel class has been recorded.
        m.insertBefore(
                "if (" + ReloadContext.class.getName() + ".isReloading() && " +
                "!" + ReloadInfo.class.getName() + ".hasStaticMetamodelClass()" + ") {" +
                "  jrLogger.trace(\"Skip building static metamodel during reload because it wasn't present before reload.\");" +
                "  return;" +
                "}");
        m.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // The returned Class is kept in $_; if forName throws, the recording call after it
                // is not reached.
                if ("forName".equals(m.getMethodName())) {
                    m.replace("$_ = $proceed($$);" +
                            ReloadInfo.class.getName() + ".foundStaticMetamodelClass();");
                }
            }
        });

        JavassistUtil.createMethodStopWatch(m, "Hibernate", "Hibernate#populateStaticMetamodel");
    }

}
