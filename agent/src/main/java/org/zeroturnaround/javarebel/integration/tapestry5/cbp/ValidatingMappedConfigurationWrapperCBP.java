/*
 * Makes each key and value passed to the configuration wrapper's add method get logged at info
 * level as an initialization argument, before the method's own body runs.
 */
package org.zeroturnaround.javarebel.integration.tapestry5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.tapestry5.Tapestry5Plugin;

/**
 * It adds logging for initialization parameters.
 * 
 */
public class ValidatingMappedConfigurationWrapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		cp.importPackage("org.apache.tapestry5.SymbolConstants");
		cp.importPackage("org.zeroturnaround.javarebel");
		CtMethod addMethod = ctClass.getDeclaredMethod("add");
		// The logger is looked up on every call rather than kept in a field, and String.valueOf
		// prints a null key or value as "null".
		addMethod.insertBefore("LoggerFactory.getLogger(\"" + Tapestry5Plugin.PRODUCT_PREFIX
				+ "\").info(\"Initialization argument: '{}' : '{}'\", new Object[] { String.valueOf($1), String.valueOf($2) });");
	}
}
