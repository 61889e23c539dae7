/*
 * Patches the tag file class loader so the integration can track the classes it defines. process
 * makes the class implement ClassResourceSource. It registers each new instance after every
 * constructor and lets findClass serve locator classes first. It adds the interface's two methods,
 * with isTagFileClass choosing which classes get a resource.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the tag file class loader a ClassResourceSource, registers it with JRebel and
 * lets it load the generated RebelLocator classes.
 */
public class WeblogicTagFileClassLoaderCBP extends JavassistClassBytecodeProcessor {
	private static final String REBEL_LOCATER_PREFIX = "com.talnolio.javarebel.gen.RebelLocator$$";
	static Class classResourceSourceClass;

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		ctClass.addInterface(cp.get((classResourceSourceClass == null ? (classResourceSourceClass = loadClass("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));

		CtConstructor[] cs = ctClass.getConstructors();
		for (int i = 0; i < cs.length; i++) {
			// Runs after each constructor body; this is passed as both the loader and its resource
			// source.
			cs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);");
		}

		// Locator-prefixed names are answered from classes already loaded here or from the
		// superclass findClass, never from the original body.
		ctClass.getDeclaredMethod("findClass").insertBefore(
			"{" +
				"  if ($1.startsWith(\"" + REBEL_LOCATER_PREFIX + "\")) {" +
				"    Class clazz = findLoadedClass($1);" +
				"    if (clazz != null) {" +
				"      return clazz;" +
				"    }" +
				"    return super.findClass($1);" +
				"  }" +
				"}");

		// Names accepted by isTagFileClass get a resource through ResourceUtil; any other name
		// gets null.
		ctClass.addMethod(CtNewMethod.make(
			"public Resource getClassResource(String className) {" +
				"  if (isTagFileClass(className))" +
				"    return ResourceUtil.getClassResource(this, className);" +
				"  return null;" +
				"}", ctClass));

		// Null for every name, so this loader offers no local resources.
		ctClass.addMethod(CtNewMethod.make(
			"public Resource[] getLocalResources(String name) {" +
				"  return null;" +
				"}", ctClass));
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
