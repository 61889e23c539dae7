/*
 * Inside bind(String), rewrites every call to locateResource so that the call still runs and its
 * result is also passed to MonitoredResourceManager.registerConf. Other calls in bind are left
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class XmlMappingBinderAccessCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("bind", cp.get(new String[]{String.class.getName()})).instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("locateResource".equals(m.getMethodName())) {
          // $_ = $proceed($$) keeps the original call and its return value. registerConf receives
          // whatever locateResource returned, including null, since no check is made.
          m.replace("$_ = $proceed($$);"
                  + MonitoredResourceManager.class.getName() + ".registerConf($_);");
        }
      }
    });
  }

}
