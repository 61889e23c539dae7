/*
 * Guards the toString calls inside describeValueOf so that a null receiver yields null instead of
 * being called.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EnvironmentEndpointCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // $0 is the call's target and $proceed($$) runs the original toString; getDeclaredMethod
        // throws if describeValueOf is absent.
        ctClass.getDeclaredMethod("describeValueOf").instrument(
            new JavassistUtil.MethodCallReplaceEditor("toString",
                "if ($0 != null) $_ = $proceed($$); else $_ = null;"));
    }

}
