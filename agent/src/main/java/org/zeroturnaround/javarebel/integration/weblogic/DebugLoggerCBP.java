/*
 * Adds a hook to the first declared method named log whose second and third parameters are String
 * and Throwable. The hook sends the message to the JavaRebel logger as a trace prefixed
 * <WebLogic-DEBUG>, and sends the throwable's trace when it is non-null.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DebugLoggerCBP extends JavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		try {
			CtMethod m = ctClass.getDeclaredMethod("log");
			// Fewer than three parameters means the signature cannot match; the type of the first
			// parameter is never checked.
			if(m.getParameterTypes().length < 3) {
				return;
			}
			CtClass[] ptypes = m.getParameterTypes();
			if (!ptypes[1].getName().equals(String.class.getName())) {
				return;
			}
			if (!ptypes[2].getName().equals(Throwable.class.getName())) {
				return;
			}
			m.insertBefore("{"
					+"  LoggerFactory.getInstance().trace(\"<WebLogic-DEBUG> \" + $2);"
					+"  if ($3 != null) LoggerFactory.getInstance().errorTrace($3);"
					+"}");
		} catch (NotFoundException e) {
		}
	}
}
