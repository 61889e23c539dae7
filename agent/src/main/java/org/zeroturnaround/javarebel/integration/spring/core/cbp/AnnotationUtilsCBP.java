/*
 * Rewrites the annotation utility class at load time so that it can empty its own caches on
 * demand. process first picks the clearing code, then adds run, onClassEvent and priority. Only
 * when there is something to clear does it make the class concrete and register a static instance
 * from the static initializer.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Turns AnnotationUtils into a Runnable that empties its annotation caches and runs before each
 * reload check, and into a class reload listener that empties them before the listeners that
 * rescan a reloaded class (a reload need not follow a check round of its own tick).
 */
public class AnnotationUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {

        // These imports let the injected source name ReloaderFactory, ClassEventListener and the
        // class's own type without package prefixes.
        cp.importPackage("org.zeroturnaround.javarebel");
        // import annotation classes
        cp.importPackage(ctClass.getPackageName());

        String clearCache = "";
        // A declared clearCache method is preferred. Otherwise one clear() call is chained for
        // each known cache field that exists, so a class with only findAnnotationCache yields a
        // single call and a class with none yields an empty string.
        if (JavassistUtil.hasDeclaredMethod(ctClass, "clearCache")) {
            clearCache = "clearCache();";
        } else {
            if (JavassistUtil.hasDeclaredField(ctClass, "declaredAnnotationsCache")) {
                clearCache += "declaredAnnotationsCache.clear();";
            }
            if (JavassistUtil.hasDeclaredField(ctClass, "annotatedInterfaceCache")) {
                clearCache += "annotatedInterfaceCache.clear();";
            }
            if (JavassistUtil.hasDeclaredField(ctClass, "findAnnotationCache")) {
                clearCache += "findAnnotationCache.clear();";
            }
        }

        ctClass.addInterface(cp.get(Runnable.class.getName()));
        ctClass.addMethod(CtMethod.make("public void run() {" + clearCache + "}", ctClass));
        ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
        ctClass.addMethod(CtMethod.make("public void onClassEvent(int eventType, Class klass) { run(); }", ctClass));
        ctClass.addMethod(CtMethod.make("public int priority() { return 1009900; }", ctClass));

        if (!clearCache.isEmpty()) {
            // Removing the abstract flag lets the added field construct an instance. insertAfter
            // places the registration after the existing static setup, so the cache fields are
            // already built by the time the listeners can fire.
            ctClass.setModifiers(ctClass.getModifiers() & ~Modifier.ABSTRACT);
            ctClass.addField(CtField.make("private static final AnnotationUtils INSTANCE = new AnnotationUtils();", ctClass));
            ctClass.getClassInitializer().insertAfter("ReloaderFactory.getInstance().addBeforeReloadCheck(INSTANCE);"
                + "ReloaderFactory.getInstance().addClassReloadListener((ClassEventListener) INSTANCE);");
        } else {
            // The three methods were still added, but with an empty run body and no registration
            // they never clear anything.
            Logger jrLogger = LoggerFactory.getLogger("Spring");
            jrLogger.warn("AnnotationsUtils cleanup not supported");
        }
    }

}
