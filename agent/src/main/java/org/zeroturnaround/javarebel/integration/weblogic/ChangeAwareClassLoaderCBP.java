package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** 
 * The patched class loader only serves classes that have not been changed on disk.
 * We need to change this behaviour so that changed classes from disk are picked up,
 * so the upToDate method is patched to always return true.
 */
public class ChangeAwareClassLoaderCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
		CtMethod method;
		
		// The generated helper always returns true.
		method = CtNewMethod.make("protected boolean __isAlwaysUpToDate() { return true; }", clazz);
		clazz.addMethod(method);

		method = clazz.getDeclaredMethod("upToDate");
		// Inserted at the start, so upToDate returns true before its own checks run.
		method.insertBefore("{" + 
			" if (__isAlwaysUpToDate()) { " + 
			"   return true; " + 
			" } " + 
		"}");
	}
}
