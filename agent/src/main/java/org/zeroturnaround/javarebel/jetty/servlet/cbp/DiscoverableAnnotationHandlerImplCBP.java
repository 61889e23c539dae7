/*
 * Makes the class's per-class handling method return at once when the handler is a
 * JrAnnotationHandler whose jrHandlesClass accepts the class name. Two method shapes are
 * supported. One is a single handleClass that takes the name as its first argument. The other is
 * overloaded handle methods taking a ClassInfo, whose name comes from getClassName(). Other
 * handlers run unchanged.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jetty.servlet.JrAnnotationHandler;

public class DiscoverableAnnotationHandlerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool classPool, ClassLoader classLoader, CtClass clazz) throws Exception {

        // The presence of handleClass alone selects which shape to patch.
        if(JavassistUtil.hasDeclaredMethod(clazz, "handleClass")) {
            // jetty 8
            patchJetty8(clazz);
        } else {
            // jetty 9
            patchJetty9(clazz, classPool);
        }
    }

    private void patchJetty8(CtClass clazz) throws CannotCompileException, NotFoundException {
        CtMethod handleClassMethod = clazz.getDeclaredMethod("handleClass");
        // The check is inserted at the very start, so returning skips the whole original body.
        handleClassMethod.insertBefore("if ($0 instanceof " + JrAnnotationHandler.class.getName() + ") {" +
                "  " + JrAnnotationHandler.class.getName() + " jrHandler = (" + JrAnnotationHandler.class.getName() + ")$0;" +
                "  if (jrHandler.jrHandlesClass($1)) {" +
                "    return;" +
                "  }}");
    }

    private void patchJetty9(CtClass clazz, ClassPool classPool) throws CannotCompileException, NotFoundException {
        // All overloads named handle are returned; if there are none, nothing is patched.
        CtMethod[] methods = clazz.getDeclaredMethods("handle");
        for(CtMethod method : methods) {
            // Only overloads whose descriptor mentions ClassInfo are changed. The injected source
            // calls getClassName() on the first parameter, so compiling it depends on that
            // parameter's type.
            if(method.getSignature().contains("ClassInfo")) {
                method.insertBefore("if ($0 instanceof " + JrAnnotationHandler.class.getName() + ") {" +
                        "  " + JrAnnotationHandler.class.getName() + " jrHandler = (" + JrAnnotationHandler.class.getName() + ")$0;" +
                        "  if (jrHandler.jrHandlesClass($1.getClassName())) {" +
                        "    return;" +
                        "  }}");
            }
        }
    }
}
