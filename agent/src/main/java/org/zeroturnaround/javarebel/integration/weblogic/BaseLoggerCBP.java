/*
 * Adds a hook to the first declared method named log, when its first parameter is a
 * java.util.logging.LogRecord. The hook forwards each record, prefixed with <WebLogic>, to the
 * JavaRebel logger before the original body runs.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import java.util.logging.LogRecord;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseLoggerCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Lets the inserted source name LoggerFactory without its package.
		cp.importPackage("org.zeroturnaround.javarebel");
		try {
			CtMethod m = ctClass.getDeclaredMethod("log");
			if(m.getParameterTypes().length < 1) {
				return;
			}
			CtClass[] ptypes = m.getParameterTypes();
			if (!ptypes[0].getName().equals(LogRecord.class.getName())) {
				return;
			}
			m.insertBefore("LoggerFactory.getInstance().log(\"<WebLogic> \" + $1);");
		} catch (NotFoundException e) {
		}
	}


}
