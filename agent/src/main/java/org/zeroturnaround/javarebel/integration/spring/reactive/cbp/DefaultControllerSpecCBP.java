/*
 * Rewrites a class's initApplicationContext method so that, when Spring metrics are enabled,
 * bean-register counting is switched off for the whole call.
 */
package org.zeroturnaround.javarebel.integration.spring.reactive.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringMetrics;

public class DefaultControllerSpecCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // With metrics off, the class bytes are left untouched.
        if (!SpringMetrics.isEnabled()) {
            return;
        }
        cp.importPackage(SpringMetrics.class.getName());
        CtMethod constructor = ctClass.getDeclaredMethod("initApplicationContext");
        constructor.insertBefore("SpringMetrics.getMetrics().enterDisableRegisterBeanCounter();");
        // The true flag makes this code run as a finally block, so counting resumes even when the
        // method throws.
        constructor.insertAfter("SpringMetrics.getMetrics().exitDisableRegisterBeanCounter();",true);
    }
}
