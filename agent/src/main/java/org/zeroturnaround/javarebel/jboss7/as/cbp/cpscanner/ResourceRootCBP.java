/*
 * Makes the processed class hold a deployment unit through JrDeploymentUnitHolder.IMPLEMENT and
 * adds the JrStateCleaner interface with a clean method. ClassPathPatcherUtil registers each root
 * as such a cleaner on a scan that is not a reload.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrStateCleaner;

public class ResourceRootCBP extends JavassistClassBytecodeProcessor {

  /**
   * This expression is compiled into clean, so the logger is looked up on each call.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    cp.importPackage("org.jboss.as.server.deployment");
    
    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);

    ctClass.addInterface(cp.get(JrStateCleaner.class.getName()));
          
    // clean drops the root's ANNOTATION_INDEX attachment and traces what was removed, which is
    // null when none was attached. The body only compiles if the class offers removeAttachment.
    ctClass.addMethod(CtMethod.make(
        "public void clean(){" 
            + "  Object index = $0.removeAttachment(org.jboss.as.server.deployment.Attachments.ANNOTATION_INDEX);"  
            + "  " + LOG + ".trace(\"cleaned class index '\" + index + \"'\");"
            + "}",
        ctClass));
    
  }

}
