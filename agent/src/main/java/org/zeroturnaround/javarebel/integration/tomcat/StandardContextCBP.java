/*
 * Rewrites the getReloadable method of the processed class so it always returns false, whatever
 * the instance's state. A missing method makes process throw.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StandardContextCBP extends JavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		CtMethod m = ctClass.getDeclaredMethod("getReloadable");
		m.setBody("{return false;}");
	}
}
