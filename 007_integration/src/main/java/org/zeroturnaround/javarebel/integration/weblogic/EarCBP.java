/*
 * Adds code to the end of the WebLogic Ear(String, File, File) constructor. The code logs the
 * constructor's three arguments when logging is enabled, then registers the second argument, the
 * first File, with the ApplicationIntegrationFactory.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Register an EAR Application to the ApplicationIntegrationFactory after the
 * Ear(String, File, File) constructor has run.
 */
public class EarCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
		// The import lets the injected source use Logger, LoggerFactory and
		// ApplicationIntegrationFactory without their package.
		cp.importPackage("org.zeroturnaround.javarebel");
		CtConstructor cons = clazz.getDeclaredConstructor(cp.get(new String[]{"java.lang.String", "java.io.File", "java.io.File"}));
		// insertAfter runs the code only after the constructor body returns normally, so a
		// constructor that throws registers nothing.
		cons.insertAfter("{ "
		  + " Logger log =  LoggerFactory.getInstance(); "
		  + " if (log.isEnabled()) { "
		  + "    log.log(\"weblogic.application.io.Ear(\" + $1 + \", \" + $2 + \", \" + $3 + \")\"); "
		  + " } "
      + " ApplicationIntegrationFactory.getInstance().registerApplication($2); "
      + "}");
	}
}
