/*
 * Hooks the (String, File, File) constructor of the processed class so that each new instance logs
 * its three arguments when logging is enabled. It then registers the second File argument as an
 * application with the integration factory.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EarCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cc, ClassLoader cl, CtClass ctClass) throws Exception {

    cc.importPackage("org.zeroturnaround.javarebel");

    {
      // If no constructor has exactly this parameter list, the NotFoundException is not caught and
      // processing fails.
      CtConstructor constructor = ctClass.getDeclaredConstructor(
          cc.get(new String[]{"java.lang.String", "java.io.File", "java.io.File"})
          );

      // insertAfter code runs only when the constructor returns normally, so a construction that
      // fails registers nothing.
      constructor.insertAfter("{" +
          "  Logger log =  LoggerFactory.getInstance();" +
          "  if (log.isEnabled()) {" +
          "     log.log(\"weblogic.application.io.Ear(\" + $1 + \", \" + $2 + \", \" + $3 + \")\");" +
          "  }" +
          "  ApplicationIntegrationFactory.getInstance().registerApplication($2);" +
          "}");
    }

  }
}
