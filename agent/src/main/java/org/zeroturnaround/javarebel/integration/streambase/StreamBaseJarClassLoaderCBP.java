/*
 * Patches a StreamBase jar class loader after the inherited processing. addJar and removeJar
 * reinitialize the loader once they return. If the class declares no findResource, its own
 * getResourceAsStream is dropped and a generated findResource is added that searches the loader's
 * jars field.
 */
package org.zeroturnaround.javarebel.integration.streambase;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class StreamBaseJarClassLoaderCBP extends FindClassClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
		super.process(cp, loader, clazz);
		
		reinitializeClassLoader(cp, clazz);
		resourceProviding(cp, clazz);
	}

	/**
	 * A missing addJar or removeJar is logged as an error and skipped, so the other method is
	 * still patched.
	 */
	private void reinitializeClassLoader(ClassPool cp, CtClass clazz) throws CannotCompileException {
		cp.importPackage("org.zeroturnaround.javarebel");

		// JarClassLoader methods
		try {
			CtMethod method = clazz.getDeclaredMethod("addJar");
			method.insertAfter("{" + 
				"  IntegrationFactory.getInstance().reinitializeClassLoader($0);" + 
			"}");
		} catch (NotFoundException e) {
			LoggerFactory.getInstance().error(e);
		}

		try {
			CtMethod method = clazz.getDeclaredMethod("removeJar");
			method.insertAfter("{" + 
				"  IntegrationFactory.getInstance().reinitializeClassLoader($0);" + 
			"}");
		} catch (NotFoundException e) {
			LoggerFactory.getInstance().error(e);
		}
	}

	/**
	 * These imports let the generated source below use short names such as URL, Iterator, JarFile,
	 * JarEntry, JarUtil, Integration and Msg.
	 */
	private void resourceProviding(ClassPool cp, CtClass clazz) throws CannotCompileException {
		cp.importPackage("java.io");
		cp.importPackage("java.net");
		cp.importPackage("java.util");
		cp.importPackage("java.util.jar");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.streambase");
		cp.importPackage("com.streambase.sb.util");

		boolean found = false;

		// resource providing methods
		try {
			clazz.getDeclaredMethod("findResource");
		} catch (NotFoundException e) {
			// methods are not overriden, create
			found = true;
		}
		// found is true only when the class declares no findResource of its own; a declared
		// override is left as it is.
		if (found) {
			// remove default implementation
			try {
				// Removing the declared getResourceAsStream leaves the inherited one in effect; if
				// there is none to remove, the error is logged and findResource is still added.
				CtMethod method = clazz.getDeclaredMethod("getResourceAsStream");
				clazz.removeMethod(method);
			} catch (NotFoundException e) {
				LoggerFactory.getInstance().error(e);
			}
			// A replaced resource comes from the Integration. Otherwise the first JarFile in the
			// map's iteration order that has the entry wins: /opt/a.jar with entry x/y.txt yields
			// jar:file:/opt/a.jar!/x/y.txt. If no jar has it or toURL fails, the result is null.
			CtMethod method = CtNewMethod.make("protected URL findResource(String name) { " + 
				" Integration integration = IntegrationFactory.getInstance();" +
				" if (integration.isResourceReplaced($0, $1)) { " + 
				"   return integration.findResource($0, $1); " + 
				" } " +
				" Msg.debug2(\"find findResource: {0}\", new Object[] { name });" +
				" Iterator i = jars.values().iterator(); " +
				" while (i.hasNext()) { " + 
				"   JarFile jf = (JarFile) i.next(); " + 
				"   JarEntry je = jf.getJarEntry(name); " + 
				"   if (je != null) { " + 
				"     return JarUtil.toURL(jf, je);" + 
				"   }" +
				" } " + 
				" return null; " + 
			"}", clazz);
			clazz.addMethod(method);
			
			System.out.println("aaaaa");
		}
	}
}
