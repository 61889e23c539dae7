/*
 * Rewrites each nullSafeEquals call inside the processed class's equals method so that a Class and
 * a String naming the same type can compare equal. This happens only while JrBeanReloader reports
 * that bean definitions are being compared. Outside that window the original result is returned
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class TypedStringValueCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // When the class declares no equals, the NotFoundException is swallowed and the class is left
    // as it was.
    try {
      CtMethod equals = ctClass.getDeclaredMethod("equals");
      // The ExprEditor visits every method call in the equals body, and only the calls matched
      // below are rewritten.
      equals.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // The replacement first runs the original call and changes its result only when that
          // call returned false. The first argument must also be this object's own targetType, so
          // calls on other fields are left alone. For example, a Class for java.lang.String
          // against the string "java.lang.String" yields the names "java.lang.String" and
          // "java.lang.String", which makes the result true. If either argument is null or is
          // neither a Class nor a String, the false result is kept.
          if ("nullSafeEquals".equals(m.getMethodName())) {
            // while comparing bean definitions, a target type given as Class equals one given by the same name
            m.replace("boolean result = $proceed($$);" +
            		"if (!result && " + JrBeanReloader.class.getName() + ".isComparingBeanDefinitions() && $1 == this.targetType) {" +
                "  String name1 = null;" +
                "  String name2 = null;" +
                "  if ($1 instanceof Class)" +
                "    name1 = ((Class)$1).getName();" +
                "  else if ($1 instanceof String)" +
                "    name1 = (String)$1;" +
                "  if ($2 instanceof Class)" +
                "    name2 = ((Class)$2).getName();" +
                "  else if ($2 instanceof String)" +
                "    name2 = (String)$2;" +
                "  if (name1 != null && name2 != null)" +
                "    result = name1.equals(name2);" +
                "}" +
                "$_ = result;");
          }
        }
      });
    }
    catch (NotFoundException e) {}
  }

}
