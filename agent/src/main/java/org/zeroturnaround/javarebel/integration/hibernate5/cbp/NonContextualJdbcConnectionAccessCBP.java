/*
 * Rewrites a Hibernate non-contextual JDBC access class so its connection provider can be swapped
 * after construction: it adds the JrServiceUpdater interface, clears final on connectionProvider,
 * and adds __update to assign that field.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.lang.reflect.Modifier;

import org.hibernate.JrServiceUpdater;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Lets a session's non-contextual JDBC access take the connection provider of the rebuilt
 * registry; see AbstractSharedSessionContractCBP.
 */
public class NonContextualJdbcConnectionAccessCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(JrServiceUpdater.class.getName()));

        // The field must be declared in this class, or getDeclaredField throws NotFoundException
        // and processing fails.
        CtField f = ctClass.getDeclaredField("connectionProvider");
        // Clearing FINAL lets __update assign the field after construction.
        f.setModifiers(f.getModifiers() & ~Modifier.FINAL);

        // Any argument that is not a ConnectionProvider fails the cast with ClassCastException.
        ctClass.addMethod(CtNewMethod.make(
                "public void __update(Object connectionProvider) {"
                + "  this.connectionProvider = (org.hibernate.engine.jdbc.connections.spi.ConnectionProvider)connectionProvider;"
                + "}", ctClass));
    }

}
