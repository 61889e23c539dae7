package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Special case for getResourceAsStream since WebappClassLoader has same kind of code in 2 different methods:
 * <tt>
 *    public InputStream getResourceAsStream(String name) {
 *    	return findResourceInternal(name);
 *    }
 *    
 *    protected InputStream findLoadedResource(String name) {
 *    	try {
 *    			URL url = findResource(name); // <= THIS VS THAT findResourceInternal(name) 
 *   			return (url != null) ? url.openStream() : null;
 *    	} catch (IOException e) {
 *    			return null;
 *    	}	
 *    }
 * </tt>
 *     
 */
public class WebappClassLoaderClassBytecodeProcessor extends FindClassClassBytecodeProcessor {

	/**
	 * Runs the superclass patch first, then rewrites the whole body of findLoadedResource.
	 */
	public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
		super.process(cp, loader, clazz);
		
		// getMethod also finds an inherited method. If the descriptor does not match,
		// NotFoundException aborts the processing.
		CtMethod method = clazz.getMethod("findLoadedResource", "(Ljava/lang/String;)Ljava/io/InputStream;");
		// The lookup now goes through findResource. A null URL or an IOException while opening
		// gives null.
		method.setBody("{ " + 
			"	java.net.URL url = findResource($1); " + 
			"	try { " +
			"		return url != null ? url.openStream() : null; " +
			"	} catch (java.io.IOException e) { " +
			"		return null; " +
			"	} " +
			"}");
	}
}
