/*
 * Applies ClassPathPatcherUtil to the class's indexResourceRoot method in its post-7.0 form, where
 * the unit comes from the ResourceRoot argument that AnnotationIndexProcessorCBP filled.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ResourceRootIndexerCBP extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    CtMethod indexResourceRoot = ctClass.getDeclaredMethod("indexResourceRoot");
    
    ClassPathPatcherUtil.patch(cp, indexResourceRoot, false);
    
  }

}
