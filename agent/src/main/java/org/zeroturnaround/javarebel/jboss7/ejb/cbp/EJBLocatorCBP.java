/*
 * Prepends a check to createProxyInstance: when the locator is a JrStatefulEjbLocator, the
 * incoming handler is wrapped in a JrEjbInvocationHandler built with the locator's component
 * class.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EJBLocatorCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
        cp.importPackage("java.lang.reflect");
        CtMethod createProxyInstance = ctClass.getDeclaredMethod("createProxyInstance");
        // Reassigning $1 replaces the parameter for the rest of the original body, so the proxy is
        // created with the wrapper; other locators pass through unchanged.
        createProxyInstance.insertBefore(

                "if(this instanceof JrStatefulEjbLocator){" +
                        "  Class componentClass = ((JrStatefulEjbLocator) this).getComponentClass();" +

                        "  $1 =  new JrEjbInvocationHandler($1, componentClass);" +
                        "}");
    }

}
