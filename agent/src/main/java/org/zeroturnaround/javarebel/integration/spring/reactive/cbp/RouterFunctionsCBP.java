/*
 * Instruments the route method that takes a RequestPredicate and a HandlerFunction, so each call
 * records a functional route registration in Spring metrics. If the hook cannot be added, the
 * error is logged and the class is otherwise left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.reactive.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringMetrics;

public class RouterFunctionsCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // This import lets the injected source name SpringMetrics without its package.
        classPool.importPackage(SpringMetrics.class.getName());
        if (SpringMetrics.isEnabled()) {
            // A missing method or a compile error is caught here so that it does not stop the
            // class from loading.
            try {
                addMetricsHooks(classPool, ctClass);
            } catch (Exception e){
                LoggerFactory.getLogger("Metrics-Spring").error("Unable to create metrics hook in RouterFunctions",e);
            }
        }
    }

    private void addMetricsHooks(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        CtMethod router = ctClass.getDeclaredMethod("route",
                cp.get(new String[] { "org.springframework.web.reactive.function.server.RequestPredicate", "org.springframework.web.reactive.function.server.HandlerFunction" }));
        // This runs only after a normal return, not when route throws.
        router.insertAfter("SpringMetrics.getMetrics().functionalRegisterRoute();");
    }
}
