/*
 * Prepends code to allocate that reinjects an existing servlet. When the wrapper already holds a
 * servlet instance, that instance is passed back to the context's InstanceManager through
 * newInstance. This happens only when the instance manager implements JrDeploymentUnitHolder;
 * otherwise allocate runs unchanged.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StandardWrapperCBP extends JavassistClassBytecodeProcessor {
  private final static String LOG = LoggerFactory.class.getName() + ".getLogger(\"JBoss7-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception
  {
    // These imports give the injected source short names for InstanceManager, Context and
    // JrDeploymentUnitHolder. getParent() must return a Context or the cast fails at runtime.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.apache.tomcat");
    cp.importPackage("org.apache.catalina.Context");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
  
    CtMethod method = ctClass.getDeclaredMethod("allocate");
    method.insertBefore(new StringBuilder()
      .append("if(instance != null){")
      .append("  InstanceManager instanceManager = ((Context) getParent()).getInstanceManager();")
      .append("  if(instanceManager instanceof JrDeploymentUnitHolder){")
      .append("    if(").append(LOG).append(".isDebugEnabled())").append(LOG).append(".debug(\"reinjecting components to servlet: {} \", servletClass);")
      .append("    instanceManager.newInstance(instance);")
      .append("  }")
      .append("}")
      .toString());
  }
}
