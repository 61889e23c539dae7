/*
 * Rewrites the processed class so its delegate field can be replaced after construction, through
 * the JrDelegateSetter interface.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.boot.JrDelegateSetter;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EndpointMvcAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * The chain makes no changes when the class has no delegate field; the import lets the added
     * source name Endpoint unqualified, and dropping final allows the assignment in setDelegate.
     */
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // Make the delegate field settable
        CBPs.process(cp, ctClass)
            .skipIfNoField("delegate")
            .importPackage("org.springframework.boot.actuate.endpoint.Endpoint")
            .removeFinalFromField("delegate")
            .addInterface(JrDelegateSetter.class)
            .addMethod("public void setDelegate(Endpoint endpoint) {" +
                "  this.delegate = endpoint;" +
                "}");

    }

}
