/*
 * Turns each instance of the stub base class into a listener for reloads of its own runtime class.
 * On any class event, the instance calls initialize(classData, handler) again so that its stub
 * data is rebuilt. Every declared constructor registers the new instance, and the added priority
 * and onClassEvent methods satisfy ClassEventListener.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.glassfish.GlassFishPlugin;

/**
 * Makes the stub base register itself as ClassEventListener and 
 * reinitialize its stub data when its class is reloaded.
 */
public class CodegenStubBaseCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // implements ClassEventListener
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // registers each instance as a reload listener of its own class
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    // Each constructor is hooked, so an instance registers whichever constructor builds it;
    // getClass() ties the registration to the concrete subclass rather than the base.
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter(
          "ReloaderFactory.getInstance().addClassReloadListener(getClass(), this);"
      );
    }

    // ClassEventListener priority()
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));

    // ClassEventListener onClassEvent()
    CtMethod method = CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
            "  Logger log = LoggerFactory.getInstance();" +
            "  if (log.isTraceEnabled())" +
            "    log.trace(\"" + GlassFishPlugin.LOG_PREFIX + "Reinitializing \" + MiscUtil.identityToString(this));" +
            "  initialize(classData, handler);" +
            "}", ctClass);
    // onClassEvent ignores eventType and klass and reuses the instance's existing classData and
    // handler fields.
    ctClass.addMethod(method);
  }

}
