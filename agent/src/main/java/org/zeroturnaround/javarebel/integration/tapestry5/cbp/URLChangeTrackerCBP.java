/*
 * Rewrites Tapestry's URLChangeTracker so that each resource it starts tracking and each clearing
 * of its tracked set are logged at info level. A _log field is added first, and the code injected
 * into add and clear relies on it.
 */
package org.zeroturnaround.javarebel.integration.tapestry5.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.tapestry5.Tapestry5Plugin;

/**
 * It adds logging for URLChangeTracker.
 * 
 */
public class URLChangeTrackerCBP extends CacheAwareJavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");

		CtField logField = CtField.make("Logger _log = LoggerFactory.getLogger(\"" + Tapestry5Plugin.PRODUCT_PREFIX + "\");", ctClass);
		ctClass.addField(logField);
		// Runs after addField, since the code injected by both steps refers to _log.
		exprAdd(ctClass);
		exprClear(ctClass);
	}

	private void exprAdd(CtClass c) throws CannotCompileException, NotFoundException {
		CtMethod method = c.getDeclaredMethod("add");
		method.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getMethodName().equals("readTimestamp")) {
					// The timestamp read is kept as the call's result; $1 is the first argument
					// passed to readTimestamp, logged as the monitored resource.
					String s = "$_ = $proceed($$);_log.info(\"Resource '{}' will be monitored for changes.\", $1);";
					m.replace(s);
				}
			}
		});
	}

	private void exprClear(CtClass c) throws CannotCompileException, NotFoundException {
		CtMethod method = c.getDeclaredMethod("clear");
		String s = "_log.info(\"Monitored resources cache cleared.\");";
		// Runs at the start of clear, before its original body.
		method.insertBefore(s);
	}

}
