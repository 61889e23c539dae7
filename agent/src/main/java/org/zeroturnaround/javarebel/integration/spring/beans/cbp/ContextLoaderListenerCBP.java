/*
 * Wraps the initWebApplicationContext call inside contextInitialized so that it runs between
 * MonitorUtil.enter and MonitorUtil.exit with the "created_by_servlet_container" marker. The
 * finally block makes exit run even when initialization throws.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ContextLoaderListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Lets the replacement source refer to MonitorUtil without qualifying it.
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		ctClass.getDeclaredMethod("contextInitialized").instrument(
				new JavassistUtil.MethodCallReplaceEditor(
						"initWebApplicationContext",
						"try {" +
								" MonitorUtil.enter(\"created_by_servlet_container\");" +
								" $_ = $proceed($$);" +
								"} finally {" +
								" MonitorUtil.exit(\"created_by_servlet_container\");" +
								"}"));
	}

}
