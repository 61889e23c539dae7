/*
 * Rewrites a class's bytecode so that its leaf constructors, as chosen by CBPs, end by reporting
 * the spring-jms manifest version, passing the processed class itself as the source.
 */
package org.zeroturnaround.javarebel.integration.spring.jms.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class DelegatingConnectionFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor  {

	@Override
	public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// Adds VersionStats to the pool's imports so the injected source below can use its simple
		// name when Javassist compiles it.
		classPool.importPackage(VersionStats.class.getName());		
		// Report the spring-jms version once the class is constructed
		CBPs.process(classPool, ctClass).insertAfterLeafCtors("{ VersionStats.reportAnyManifestVersion(\"spring-jms\", " + ctClass.getName() + ".class); }"); 
	}
}
