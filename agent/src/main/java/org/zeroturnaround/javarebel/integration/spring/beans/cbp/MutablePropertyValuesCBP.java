/*
 * Adds a filterout helper to the class and rewrites the equals calls inside its own equals method.
 * While JrBeanReloader reports that bean definitions are being compared, List targets are compared
 * after dropping property values named removeSemicolonContent or corsConfigurations. Otherwise the
 * original call runs.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MutablePropertyValuesCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage("java.util");
      cp.importPackage("org.springframework.beans");
      // The helper works on a new ArrayList copy, so the caller's list keeps its entries. Every
      // element is cast to PropertyValue, so any other element type throws ClassCastException.
      ctClass.addMethod(CtNewMethod.make(
          "public List filterout(Object input) {" +
          "  List r = new ArrayList((List)input);" +
          "  for (Iterator it = r.iterator(); it.hasNext();) {" +
          "    PropertyValue v = (PropertyValue) it.next();" +
          "    if (\"removeSemicolonContent\".equals(v.getName()) ||" +
          "        \"corsConfigurations\".equals(v.getName())) {" +
          "      it.remove();" +
          "    }" +
          "  }" +
          "  return r;" +
          "}", ctClass));

      ctClass.getDeclaredMethod("equals").instrument(new ExprEditor() {
          @Override  
          public void edit(MethodCall m) throws CannotCompileException  
          {  
            // Only calls named equals are replaced; other calls inside equals run unchanged.
            if("equals".equals(m.getMethodName())) {
              // $0 is the call's target and $1 its argument. Example: [a, removeSemicolonContent]
              // versus [a] compares true during a bean definition comparison and false otherwise.
              m.replace(
                  "if (($0 instanceof List) && org.springframework.beans.JrBeanReloader#isComparingBeanDefinitions()) {" +
                  "  $_ = filterout($0).equals(filterout($1));" +
                  "} else {" +
                  "  $_ = $proceed($$);" +
                  "}");
            }
          }  
        }  );
    }
}
