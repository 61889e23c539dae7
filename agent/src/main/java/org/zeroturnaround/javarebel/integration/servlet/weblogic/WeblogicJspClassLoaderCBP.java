/*
 * Patches the JSP class loader so the integration can track the classes it defines. process makes
 * the class implement ClassResourceSource. It registers each new instance at the end of every
 * constructor and lets findClass serve locator classes first. It adds the interface's two methods:
 * one hands out class resources only for the loader's own class and its inner classes, and one
 * offers no local resources.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the JSP class loader a ClassResourceSource, registers it with JRebel and
 * lets it load the generated RebelLocator classes.
 */
public class WeblogicJspClassLoaderCBP extends JavassistClassBytecodeProcessor {
	private static final String REBEL_LOCATER_PREFIX = "com.talnolio.javarebel.gen.RebelLocator$$";
	static Class classResourceSourceClass;

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		ctClass.addInterface(cp.get((classResourceSourceClass == null ? (classResourceSourceClass = loadClass("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));

		CtConstructor[] cs = ctClass.getConstructors();
		for (int i = 0; i < cs.length; i++) {
			// Placed after the constructor body, so the loader is registered only once
			// construction completes; this serves as both the loader and its resource source.
			cs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);");
		}

		// A name with the locator prefix returns the class already defined here or goes straight
		// to the superclass findClass, skipping the original body; any other name runs the
		// original code.
		ctClass.getDeclaredMethod("findClass").insertBefore(
			"{" +
				"  if ($1.startsWith(\"" + REBEL_LOCATER_PREFIX + "\")) {" +
				"    Class clazz = findLoadedClass($1);" +
				"    if (clazz != null)" +
				"      return clazz;" +
				"    return super.findClass($1);" +
				"  }" +
				"}");

		// A resource is returned only when className equals cname or starts with innerClassPrefix;
		// every other name gets null.
		ctClass.addMethod(CtNewMethod.make(
			"public Resource getClassResource(String className) {" +
				"  if (className.equals(this.cname) || className.startsWith(this.innerClassPrefix))" +
				"    return ResourceUtil.getClassResource(this, className);" +
				"  return null;" +
				"}", ctClass));

		// Returns null for every name, so this loader offers no local resources.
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
