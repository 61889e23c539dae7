/*
 * Rewrites a stub-factory class so the stub class it generates is built again when the interfaces
 * behind it are reloaded. Fields and helper methods are compiled into the class first, then
 * getStubClass is instrumented to call them. On the first create of a stub with reloadable
 * interfaces, __register records its dependencies and registers this factory with the reloader. A
 * later reload event runs __redefine, which calls getStubClass with the corba monitor active, so
 * the cached lookup returns null and a new stub class is created without registering again.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.glassfish.GlassFishPlugin;

public class StubFactoryCodegenImplCBP extends JavassistClassBytecodeProcessor {

  /**
   * Holds the name of the last registered stub class, used only in log messages; it is null until
   * the first registration.
   */
  private static final String fieldProxyClassName = "__className";
  private static final String fieldDependentClasses = "__dependentClasses";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ReloadCheckListener.class.getName()));
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // __className
    // __dependentClasses
    ctClass.addField(CtField.make("private String " + fieldProxyClassName + " = null;", ctClass));
    // Weak set of reloadable classes the stub depends on, passed to checkAndReload by beforeCheck;
    // it is null until __register runs.
    ctClass.addField(CtField.make("private Set " + fieldDependentClasses + ";", ctClass));

    // The helpers must exist before getStubClass is instrumented, because the replacement code
    // calls them by name and Javassist compiles it against the class as it stands.
    defineAndRegister(ctClass);
    implementEventListeners(ctClass);
  }

  private void defineAndRegister(CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodIsReloadable = "__isReloadable";
    // True when any interface from the IDL name translator has a reloadable class hierarchy;
    // otherwise the hierarchies are logged and the factory stays unregistered.
    ctClass.addMethod(CtNewMethod.make(
      "private boolean " + methodIsReloadable + "() {" +
        "  Class[] interfaces = this.classData.getIDLNameTranslator().getInterfaces();" +
        "  boolean result = " + ReloaderUtil.class.getName() + ".existsReloadableClassHierarchy(interfaces);" +
        "  if (!result)" +
        "    LoggerFactory.getInstance().log(\"" + GlassFishPlugin.LOG_PREFIX + "No relodable interfaces: \" + " + ClassReflectionUtil.class.getName() + ".getClassHierarchies(interfaces));" +
        "  return result;" +
        "}", ctClass));

    String methodRegister = "__register";
    // Gives the stub class a reload-check listener and each reloadable class in its interfaces'
    // hierarchies a reload listener, both pointing back at this factory.
    ctClass.addMethod(CtNewMethod.make(
      "private void " + methodRegister + "(Class klass) {" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  log.log(\"" + GlassFishPlugin.LOG_PREFIX + "Registering class '\" + klass.getName() + \"'\");" +
        "  " + fieldProxyClassName + " = klass.getName();" +
        "  Collection dependencies = " + ReloaderUtil.class.getName() + ".getReloadableClassHierarchies(klass.getInterfaces());" +
        "  if (log.isEnabled())" +
        "    log.log(\"" + GlassFishPlugin.LOG_PREFIX + "Dependencies found: \" + dependencies);" +
        "  " + fieldDependentClasses + " = " + WeakUtil.class.getName() + ".createWeakHashSet(dependencies);" +
        "  Class[] classes = (Class[]) dependencies.toArray(new Class[dependencies.size()]);" +
        "  Reloader reloader = ReloaderFactory.getInstance();" +
        "  reloader.addReloadCheckListener(klass, this);" +
        "  reloader.addClassReloadListener(classes, this);" +
        "}", ctClass));

    // Add the insertion of the reloader code.
    CtMethod m = ctClass.getDeclaredMethod("getStubClass");
    // Every call named get or create inside getStubClass is rewritten; $1 and $$ are that call's
    // arguments and $_ is its result.
    m.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {

        // With the corba monitor active, a lookup for either stub-class key yields null, so
        // getStubClass goes on to generate a new class.
        if ("get".equals(m.getMethodName())) {
          m.replace(
            "{" +
              "  boolean returnNull = " + MonitorUtil.class.getName() + ".isActive(\"corba\")" +
              "    && (\"BCELStubClass\".equals($1) || \"CodegenStubClass\".equals($1));" +
              "  $_ = returnNull ? null : $proceed($$);" +
              "}");
        }
        else if ("create".equals(m.getMethodName())) {
          // Registration happens only outside the monitor, so regeneration from __redefine does
          // not register again. The monitor is held during create, and finally always releases it.
          m.replace(
          "{" +
            "  boolean register = " +
              "    !" + MonitorUtil.class.getName() + ".isActive(\"corba\")" +
              "    && " + methodIsReloadable + "();" +
            "  Class result;" +
            "  if (register) {" +
            "    " + MonitorUtil.class.getName() + ".enter(\"corba\");" +
            "    try {" +
            "      result = $proceed($$);" +
            "      " + methodRegister + "(result);" +
            "    }" +
            "    finally {" +
            "      " + MonitorUtil.class.getName() + ".exit(\"corba\");" +
            "    }" +
            "  }" +
            "  else" +
            "    result = $proceed($$);" +
            "  $_ = result;" +
            "}");
        }
      }
    });
  }

  private void implementEventListeners(CtClass ctClass) throws CannotCompileException, NotFoundException {

    String methodRedefine = "__redefine";
    // Errors are logged rather than thrown, so handling of the reload event goes on.
    ctClass.addMethod(CtNewMethod.make(
      "public void " + methodRedefine + "() {" +
        "  LoggerFactory.getInstance().log(\"" + GlassFishPlugin.LOG_PREFIX + "Regenerating class '\" + " + fieldProxyClassName + " + \"'\");" +
        "  " + MonitorUtil.class.getName() + ".enter(\"corba\");" +
        "  try {" +
        "    getStubClass();" +
        "  }" +
        "  catch (Throwable t) {" +
        "    LoggerFactory.getInstance().errorEcho(t);" +
        "  }" +
        "  finally {" +
        "    " + MonitorUtil.class.getName() + ".exit(\"corba\");" +
        "  }" +
        "}", ctClass));

    // The dependent classes are checked and reloaded before the stub class itself, which can in
    // turn fire onClassEvent.
    ctClass.addMethod(CtNewMethod.make(
      "public void beforeCheck(ClassLoader cl, String className) {" +
        "  " + ReloaderUtil.class.getName() + ".checkAndReload(" + fieldDependentClasses + ");" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public int priority() { return 0; }", ctClass));
    // Any event on a dependency, whatever its type, regenerates the stub.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
        "  __redefine();" +
        "}", ctClass));
  }

}
