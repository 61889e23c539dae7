package org.zeroturnaround.javarebel.integration.spring.aop.cbp;

import org.springframework.beans.JrAdvisedSupport;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.spring.aop.AopUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DynamicAdvisedInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(AopUtil.class.getName());
    cp.importPackage(JrAdvisedSupport.class.getName());
    cp.importPackage("org.springframework.aop.framework.AdvisedSupport");
    boolean hasUpdateAdvisorArray = JavassistUtil.hasDeclaredMethod(ctClass, "updateAdvisorArray");
    // Before each call, this swaps in the registered factory that shares this proxy's
    // TargetSource, so changed advice reaches existing CGLIB proxies. updateAdvisorArray is called
    // only where it exists; otherwise an empty statement remains.
    ctClass.getDeclaredMethod("intercept").insertBefore(""
      + "{"
      + "  if (advised instanceof JrAdvisedSupport) {"
      + "    AdvisedSupport jrAdvised = (AdvisedSupport) AopUtil.findSuitableProxyFactory(advised);"
      + "    if (jrAdvised != null) {"
      + "      advised = jrAdvised;" 
      + (hasUpdateAdvisorArray ? "advised.updateAdvisorArray()" : "") + ";"
      + "    }"
      + "  }"
      + "}"
    );    
  }

}
