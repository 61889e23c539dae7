/*
 * Applies only to filter classes that declare entityManagerFactory; for all others, nothing is
 * changed and an info message is logged. It adds the bean event listener interface and registers
 * each instance with JrBeanReloader from its super-calling constructors. The added listener method
 * sets the field to null on every event.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanEventListener;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Clears the cached entityManagerFactory of the filter when beans may have changed.
 */
public class OpenEntityManagerInViewFilterCBP extends JavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        try {
            // Serves only as a presence test: a NotFoundException skips every change below.
            ctClass.getDeclaredField("entityManagerFactory");
            cp.importPackage("org.springframework.beans");
            cp.importPackage("org.zeroturnaround.javarebel");

            ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
            CtConstructor c[] = ctClass.getDeclaredConstructors();
            for (int i = 0; i < c.length; i++) {
                // Limiting this to constructors that call super keeps a delegating constructor
                // chain from registering the same instance twice.
                if (c[i].callsSuper()) {
                    c[i].insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
                }
            }
            // Writes the field directly, with no synchronization, from whichever thread delivers
            // the event.
            ctClass.addMethod(CtNewMethod.make(
                "public void beansMayHaveChanged(BeanChangeEvent event) {" +
                "  Logger log = LoggerFactory.getLogger(\"Spring\");" +
                "  log.info(\"Cleaning OpenEntityManagerInViewFilter cache\");" +
                "  entityManagerFactory = null;" +
                "}",
                ctClass));
        }
        catch (NotFoundException e) {
            LoggerFactory.getLogger("Spring").info("Old spring, OpenEntityManagerInViewFilter skipped");
        }
    }
}
