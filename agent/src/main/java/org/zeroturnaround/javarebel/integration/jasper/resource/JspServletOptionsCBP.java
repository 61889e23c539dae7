/*
 * Forces Jasper servlet options into development mode after every constructor. Where the class
 * declares modificationTestInterval, it also sets that interval to 1 when no init parameter of
 * that name is given.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JspServletOptionsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws CannotCompileException {
    cp.importPackage("org.zeroturnaround.javarebel");

    boolean exists = false;
    try {
      // Only a field declared on this class counts; NotFoundException leaves exists false, and the
      // interval patch is skipped.
      ctClass.getDeclaredField("modificationTestInterval");
      exists = true;
    } catch (NotFoundException e) {}

    String patch = "development = true;";
    if (exists) {
      patch += "  String value = $1.getInitParameter(\"modificationTestInterval\");" +
               "  LoggerFactory.getInstance().log(\"JspServletOptionsCBP: modificationTestInterval = \" + value);" +
               "  if (value == null)" +
               "    this.modificationTestInterval = 1;";
    }

    CtConstructor[] cons = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cons.length; i++) {
      // $1 is each constructor's first argument, whose getInitParameter supplies the configured
      // value.
      cons[i].insertAfter("{" + patch + "}");
    }
  }

}
