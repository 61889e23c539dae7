/*
 * Makes the contextual JDBC connection access implement JrServiceUpdater, so that its connection
 * provider can be replaced after construction through __update.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.lang.reflect.Modifier;

import org.hibernate.JrServiceUpdater;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ContextualJdbcConnectionAccessCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(JrServiceUpdater.class.getName()));

        CtField f = ctClass.getDeclaredField("connectionProvider");
        // FINAL is cleared so that the added __update can assign the field.
        f.setModifiers(f.getModifiers() & ~Modifier.FINAL);

        // The argument is cast to MultiTenantConnectionProvider, so passing any other type throws
        // ClassCastException.
        ctClass.addMethod(CtNewMethod.make(
                "public void __update(Object connectionProvider) {"
                + "  this.connectionProvider = (org.hibernate.engine.jdbc.connections.spi.MultiTenantConnectionProvider)connectionProvider;"
                + "}", ctClass));
    }

}
