/*
 * Rewrites a loaded class so each of its instances listens for class reload events and rebuilds
 * its name translation when one arrives. Each constructor is extended to register the new
 * instance, and the added onClassEvent method calls the class's own buildNameTranslation.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.glassfish.GlassFishPlugin;

public class IDLNameTranslatorImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // $1 is the constructor's first argument, so the instance registers for reloads of whatever
      // that argument names; a failure is only logged, so construction still completes.
      cs[i].insertAfter(
        "{" +
          "  try {" +
          "    ReloaderFactory.getInstance().addClassReloadListener($1, this);" +
          "  }" +
          "  catch (Throwable t) {" +
          "    LoggerFactory.getInstance().errorEcho(t);" +
          "  }" +
          "}"
      );
    }
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // The event type and class are ignored: any event this listener receives triggers a full
    // rebuild.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
        "  LoggerFactory.getInstance().log(\"" + GlassFishPlugin.LOG_PREFIX + "Reinitializing \" + MiscUtil.identityToString(this));" +
        "  buildNameTranslation();" +
        "}", ctClass));
  }

}
