/*
 * Patches the processed class's (byte[], int, int) constructor so that, before its own body runs,
 * a 52 at index 7 of the passed array becomes 51.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassReaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist throws NotFoundException if no constructor has exactly this parameter list, so
    // process fails for such classes.
    CtConstructor c = ctClass.getDeclaredConstructor(cp.get(new String[] {
      byte[].class.getName(), int.class.getName(), int.class.getName()
    }));
    // rewrite class file major version 52 to 51 before the reader parses it
    c.insertBefore("if ($1[7] == 52)  $1[7] = 51;");
  }
}
