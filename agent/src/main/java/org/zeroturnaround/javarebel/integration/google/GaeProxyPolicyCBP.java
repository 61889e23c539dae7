/*
 * Guards the policy class's implies method against reentry while its first call is running. The
 * original body is copied into _implies, and implies is rewritten to delegate to it around two
 * flag fields. If no implies method is declared, the fields are still added but no method is
 * changed.
 */
package org.zeroturnaround.javarebel.integration.google;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GaeProxyPolicyCBP extends JavassistClassBytecodeProcessor {
  
  private static final String FIELD_INITING = "_initializing";
  private static final String FIELD_INITED = "_initialized";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // _initializing is true only during the first call, because it is set only while _initialized
    // is false. Both flags are volatile, so other threads see the changes.
    ctClass.addField(CtField.make("private volatile boolean "+FIELD_INITING+" = false;", ctClass));
    ctClass.addField(CtField.make("private volatile boolean "+FIELD_INITED+" = false;", ctClass));
    
    try {
      CtMethod origMethod = ctClass.getDeclaredMethod("implies");
      CtMethod copyMethod = CtNewMethod.copy(origMethod, "_implies", ctClass, null);
      ctClass.addMethod(copyMethod);
      
      // During the first call, any nested or concurrent call returns true without checking. The
      // finally block sets _initialized even if _implies throws, so every later call delegates
      // straight to _implies with $$, which passes all arguments along.
      origMethod.setBody(
          "{ "+
          "  if ("+FIELD_INITING+")"+
          "    return true;"+
          "  if (!"+FIELD_INITED+")"+
          "    "+FIELD_INITING+" = true;"+
          "  try {"+
          "    boolean result = _implies($$);"+
          "    return result;"+
          "  } finally {"+
          "    "+FIELD_INITED+" = true;"+
          "    "+FIELD_INITING+" = false;"+
          "  }"+
          "}"
          );
    } catch (NotFoundException e) {}
  }

}
