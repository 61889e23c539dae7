/*
 * Patches a class so the stream held in the variable is gets closed when scanClass finishes. Where
 * the class declares addParsedClass, it also marks that method synchronized so concurrent callers
 * run it one at a time.
 */
package org.zeroturnaround.javarebel.integration.jetty.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod scanClassMethod = ctClass.getDeclaredMethod("scanClass");
    // Passing true inserts the code as a finally block, so is is closed after both normal return
    // and an exception. Close failures are ignored.
    scanClassMethod.insertAfter("if (is != null) {" + 
		"  try {" + 
		"    is.close();" + 
		"  } catch (Exception ignored) {" + 
		"  } " + 
		"}", true);
    // make addParsedClass synchronized, where the method exists
    try {
    	// getDeclaredMethod throws when the method is absent, and the catch then leaves the class
    	// unchanged.
    	CtMethod addParsedClassMethod = ctClass.getDeclaredMethod("addParsedClass");
    	addParsedClassMethod.setModifiers(addParsedClassMethod.getModifiers() | Modifier.SYNCHRONIZED);
    } catch (Exception e) {
    	// do nothing
	}
  }

}
