/*
 * Patches the generic type resolver class. Once its static initializer has built
 * typeVariableCache, that map is passed to a GenericTypeResolverCEL, which evicts reloaded classes
 * from it.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.spring.core.GenericTypeResolverCEL;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GenericTypeResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
        final CtConstructor clinit = ctClass.getClassInitializer();
        // without a static initializer there is no cache to hook into
        if (clinit != null) {
            cp.importPackage("org.zeroturnaround.javarebel");
            // The static final field keeps the listener referenced for as long as the patched
            // class lives. It is assigned after the original initializer code, when
            // typeVariableCache already exists.
            ctClass.addField(CtField.make("private static final ClassEventListener jrListener;", ctClass));
            clinit.insertAfter("jrListener = new " + GenericTypeResolverCEL.class.getName() + "(typeVariableCache);");
        }
    }
}
