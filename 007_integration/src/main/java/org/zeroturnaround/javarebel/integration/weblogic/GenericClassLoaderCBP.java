/*
 * After the inherited processing, appends a call to IntegrationFactory.reinitializeClassLoader,
 * passing the loader itself ($0), to the end of addClassFinder, addClassFinderFirst and close.
 * Each method is looked up in its own try block. A class that declares only some of them gets just
 * those patched, and the rest are skipped silently.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Reinitializes the class loader after addClassFinder, addClassFinderFirst
 * and close, whichever of them are declared.
 */
public class GenericClassLoaderCBP extends FindClassClassBytecodeProcessor {
	
	public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
		super.process(cp, loader, clazz);

		cp.importPackage("org.zeroturnaround.javarebel");
		
		// getDeclaredMethod finds only methods declared on this class, so an inherited
		// addClassFinder raises NotFoundException and stays unpatched.
		try {		
			CtMethod method = clazz.getDeclaredMethod("addClassFinder");
			method.insertAfter("{ " +
				"  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
				"}");
    } catch (NotFoundException e) {
    	// ignore
    }

		try {		
			CtMethod method = clazz.getDeclaredMethod("addClassFinderFirst");
			method.insertAfter("{ " +
				"  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
				"}");
    } catch (NotFoundException e) {
    	// ignore
    }
        
	try {
	    CtMethod method = clazz.getDeclaredMethod("close");
	    method.insertAfter("{ " +
	    		"  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
	    		"}");
    } catch (NotFoundException e) {
    	// ignore
    }
	}

}
