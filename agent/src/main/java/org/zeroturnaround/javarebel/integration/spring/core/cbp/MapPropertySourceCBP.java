/*
 * Makes the map-backed property source class implement JrReloadablePropertySource by forwarding
 * jrReloadProps to a wrapped reloadable source. Each constructor that calls super records its
 * second argument as the delegate when that argument is reloadable. Otherwise the delegate is null
 * and jrReloadProps returns false.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.springframework.core.JrReloadablePropertySource;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MapPropertySourceCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
        cp.importPackage("org.springframework.core");

        ctClass.addField(CtField.make("private final JrReloadablePropertySource delegateReloadablePropertySource;", ctClass));
        ctClass.addInterface(cp.get(JrReloadablePropertySource.class.getName()));

        final CtConstructor[] ctors = ctClass.getDeclaredConstructors();
        for (int i = 0; i < ctors.length; i++) {
            final CtConstructor ctor = ctors[i];
            // Constructors that delegate with this(...) are skipped, because they reach a
            // super-calling constructor that already assigns the final field; that way it is set
            // exactly once per object.
            if (ctor.callsSuper()) {
                // refer to the second constructor argument by position, whatever its name
                ctor.insertAfter("if ($2 instanceof JrReloadablePropertySource) {  delegateReloadablePropertySource = (JrReloadablePropertySource)$2;} else {  delegateReloadablePropertySource = null;}");
            }
        }

        // Without a reloadable delegate there is nothing to reload, so the method reports false.
        ctClass.addMethod(CtNewMethod.make("" +
                "public boolean jrReloadProps() {" +
                "  if (delegateReloadablePropertySource != null) {" +
                "    return delegateReloadablePropertySource.jrReloadProps();" +
                "  }" +

                "  return false;" +
                "}", ctClass));
    }
}
