/*
 * Patches Logback's classic Logger so that its five level methods, in ten overloads each, first
 * check whether more than a second has passed since the last check. When it has, they ask
 * LogbackUtil to reinitialize the logger's context. The timestamp lives in a static volatile field
 * added to the class, so all Logger instances of that class share one check time.
 */
package org.zeroturnaround.jrebel.integration.logback.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.logback.LogbackReloader;
import org.zeroturnaround.jrebel.integration.logback.LogbackUtil;

public class LoggerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage(LogbackReloader.class.getPackage().getName());

    // The field starts at class-initialization time, so the first check can fire only after more
    // than 1000 ms have passed.
    CtField timeField = CtField.make("private static volatile long lastUpdateCheckTime = System.currentTimeMillis();", ctClass);
    ctClass.addField(timeField);

    String[] methodNames = new String[] {"trace", "debug", "error", "info", "warn"};

    CtClass stringClass = cp.get("java.lang.String");
    CtClass throwableClass = cp.get("java.lang.Throwable");
    CtClass objectClass = cp.get("java.lang.Object");
    CtClass objectArrayClass = cp.get("java.lang.Object[]");
    CtClass markerClass = cp.get("org.slf4j.Marker");

    CtClass[][] signatures = new CtClass[][] {
          {stringClass},
          {stringClass, throwableClass},
          {stringClass, objectClass},
          {stringClass, objectClass, objectClass},
          {stringClass, objectArrayClass},
          {markerClass, stringClass},
          {markerClass, stringClass, throwableClass},
          {markerClass, stringClass, objectClass},
          {markerClass, stringClass, objectClass, objectClass},
          {markerClass, stringClass, objectArrayClass},
    };

    // Ten signatures times five names gives fifty patched methods. getDeclaredMethod throws on the
    // first missing overload, which aborts the rest.
    for (int i = 0; i < signatures.length; i++) {
      CtClass[] signature = signatures[i];
      for (int j = 0; j < methodNames.length; j++) {
        String methodName = methodNames[j];

        CtMethod m = ctClass.getDeclaredMethod(methodName, signature);
        patchLoggerMethod(m);
      }
    }
  }

  // Checks for a changed configuration at most once per second.
  private void patchLoggerMethod(CtMethod m) throws CannotCompileException {
    // The check goes in at method entry, so it runs even when the level is disabled. The timestamp
    // is stored before reinitializeContext is called, so later calls within the next second skip
    // the reload.
    m.insertBefore(new StringBuffer()
      .append(" if (System.currentTimeMillis() - lastUpdateCheckTime > 1000) {                  lastUpdateCheckTime = System.currentTimeMillis();                      ")
      .append(LogbackUtil.class.getName())
      .append(".reinitializeContext(loggerContext);    ").append(" } ").toString());
  }
}
