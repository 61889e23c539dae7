/*
 * Rewrites a proxy factory class so the proxy classes it generates are defined as reloadable and
 * are regenerated when a parent class changes. The createClass step's toClass call first goes
 * through __define, which uses __isReloadable to decide, __toBytecode to serialize the class file,
 * IntegrationFactory to define it, and __register to record the proxy's parents in a weak map and
 * subscribe the factory as a listener. Later, beforeCheck asks the reloader to check each recorded
 * parent, and onClassEvent on a recorded parent runs __redefine, which rebuilds the class file
 * under the same name and redefines the existing class. Javassist resolves calls when it compiles
 * each added method, so a method must be added before any method that calls it: addToBytecode
 * before defineAndRegister, and __redefine before onClassEvent.
 */
package org.zeroturnaround.javarebel.integration.proxy.javassist;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

public class ProxyFactoryCBP extends JavassistClassBytecodeProcessor {

  /**
   * Name of the added static helper that turns a class file object into bytes, shared by __define
   * and __redefine.
   */
  private static final String methodToBytecode = "__toBytecode";

  /**
   * Name of the added field holding the parents of the generated proxy class.
   */
  private static final String fieldDependentClasses = "__dependentClasses";


  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as ByteArrayOutputStream,
    // WeakHashMap, Reloader and LoggerFactory.
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Must implement to allow for checking dependencies again when needed.
    ctClass.addInterface(cp.get(ReloadCheckListener.class.getName()));
    // ClassEventListener supplies the onClassEvent and priority methods added in
    // implementEventListeners.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // Used for storing dependent classes so we know when they change
    ctClass.addField(CtField.make("private Map " + fieldDependentClasses + " = new WeakHashMap();", ctClass));

    addToBytecode(ctClass);
    defineAndRegister(ctClass);
    implementEventListeners(ctClass);
  }

  private void defineAndRegister(CtClass ctClass) throws CannotCompileException, NotFoundException {

    // if true then register the proxy
    String methodIsReloadable = "__isReloadable";
    // Returns true if the superClass field or any entry of the interfaces field is reloadable;
    // with both null, or none reloadable, it returns false and the proxy is left to the normal
    // toClass path.
    ctClass.addMethod(CtNewMethod.make(
        "private boolean " + methodIsReloadable + "() {"
            + "  Reloader reloader = ReloaderFactory.getInstance();"
            + "  if (superClass != null && reloader.isReloadableClass(superClass)) {"
            + "    return true;"
            + "  }"
            + "  if (interfaces != null) {"
            +      // reloadable thing implements interface so it needs to be proxied as well
            "    for (int i = 0; i < interfaces.length; i++) {"
            + "      if (reloader.isReloadableClass(interfaces[i])) {"
            + "        return true;"
            + "      }"
            + "    }"
            + "  }"
            + "  return false;"
            + "}",
        ctClass));

    // register proxy class and add listeners to class regeneration and class reloading
    String methodRegister = "__register";
    // Collects the parents of klass through ReloaderUtil.getParents into the dependency map, then
    // registers this factory both as the reload-check listener for klass and as a global class
    // reload listener.
    String registrationMethod =
        "private void " + methodRegister + "(Class klass) {"
            // Get a list of our dependencies
            + "  Logger log = LoggerFactory.getInstance();"
            + "  log.log(\"JRebel-Javassist: Registering class '\" + klass.getName() + \"'\");"
            + "  Collection dependencies = " + ReloaderUtil.class.getName() + ".getParents(klass);"
            + "  log.log(\"JRebel-Javassist: Dependencies found: \" + dependencies);"
            + "  for (Iterator it = dependencies.iterator(); it.hasNext();) {"
            + "    " + fieldDependentClasses + ".put(it.next(), Boolean.TRUE);"
            + "  }"
            + "  Reloader reloader = ReloaderFactory.getInstance();"
            + "  reloader.addReloadCheckListener(klass, this);"
            + "  reloader.addClassReloadListener(this);"
            + "}";
    ctClass.addMethod(CtNewMethod.make(registrationMethod, ctClass));

    // define reloadable class and register it
    String methodDefine = "__define";
    // The class file arrives as Object and is cast to the target's own
    // javassist.bytecode.ClassFile, not the bundled one. The method returns null when the proxy is
    // not reloadable, when defining yields null, or when anything throws; that null is what makes
    // the toClass replacement fall back to the original call.
    ctClass.addMethod(CtNewMethod.make(
        "private Class " + methodDefine + "(Object obj, ClassLoader cl, java.security.ProtectionDomain pd) {"
            + "  javassist.bytecode.ClassFile cf = (javassist.bytecode.ClassFile) obj;"
            + "  String name = cf.getName();"
            + "  Class result = null;"
            + "  Logger log = LoggerFactory.getInstance();"
            + "  try {"
            + "    if (" + methodIsReloadable + "()) {"
            + "      byte[] bytecode = " + methodToBytecode + "($1);"
            + "      result = IntegrationFactory.getInstance().defineReloadableClass(cl, name, bytecode, pd);"
            + "      if (result != null) {"
                       // if it is reloadable then register immediately
            + "        " + methodRegister + "(result);"
            + "      }"
            + "      else {"
            + "        log.log(\"JRebel-Javassist: Could not define reloadable class '\" + name + \"'\");"
            + "      }"
            + "    }"
            + "    else {"
            + "      log.log(\"JRebel-Javassist: Skipping '\" + name + \"'\");"
            + "    }"
            + "  }"
            + "  catch (Throwable t) {"
            + "    log.echo(\"JRebel-Javassist: Could not define reloadable class '\" + name + \"'\");"
            + "    log.errorEcho(t);"
            + "  }"
            + "  return result;"
            + "}",
        ctClass
    ));

    // Uses createClass3 when the class declares it and otherwise createClass; if neither is
    // declared, NotFoundException leaves process.
    CtMethod mCreate2;
    try {
      mCreate2 = ctClass.getDeclaredMethod("createClass3");
    } catch (NotFoundException e) {
      mCreate2 = ctClass.getDeclaredMethod("createClass");
    }
    mCreate2.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Each toClass call in that method is replaced; its own arguments ($$) are passed to
        // __define, so they must fit the (Object, ClassLoader, ProtectionDomain) parameters, and
        // the original call runs only when __define returns null.
        if ("toClass".equals(m.getMethodName())) {
          m.replace("{"
              + "  Class result = " + methodDefine + "($$);"
              + "  if (result == null) {"
              + "    result = $proceed($$);"
              + "  }"
              + "  $_ = result;"
              + "}");
        }
      }
    });

  }

  /**
   * Makes make() reuse the current class name once a class exists, and adds __redefine plus the
   * ReloadCheckListener and ClassEventListener methods that trigger it.
   */
  private void implementEventListeners(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // When regenerating, reuse the name of the already generated class
    // - impl#make()
    ctClass.getDeclaredMethod("make").instrument(new ExprEditor() {
      public void edit(NewExpr m) throws CannotCompileException {
        // The second constructor argument of ClassFile is the class name; keeping the existing
        // name is what lets redefineReloadableClass replace the already loaded class instead of
        // producing a new one.
        if ("javassist.bytecode.ClassFile".equals(m.getClassName())) {
          m.replace("$_ = $proceed($1, " + className("$2") + ", $3);");
        }
      }

      // The same name swap is applied to the name argument of each helper that make() passes the
      // class name to, so constructors, overridden methods, the methods holder and setters all
      // refer to the same class.
      public void edit(MethodCall m) throws CannotCompileException {
        String method = m.getMethodName();
        if ("makeConstructors".equals(method)) {
          m.replace("$proceed(" + className("$1") + ", $2, $3, " + className("$4") + ");");
        } else if ("overrideMethods".equals(method)) {
          m.replace("$_ = $proceed($1, $2, " + className("$3") + ", $4);");
        } else if ("addMethodsHolder".equals(method)) {
          m.replace("$proceed($1, $2, " + className("$3") + ", $4);");
        } else if ("addSetter".equals(method)) {
          m.replace("$proceed(" + className("$1") + ", $2, $3);");
        }
      }

      // Builds a source expression; for example, className("$2") gives "(thisClass != null ?
      // thisClass.getName() : $2)", so the original argument is used only until a class has been
      // generated.
      private String className(String fallback) {
        return "(thisClass != null ? thisClass.getName() : " + fallback + ")";
      }
    });

    // - reinit
    String methodReinit = "__redefine";
    // Does nothing before the first class is generated. Otherwise it keeps thisClass in a local,
    // rebuilds the class file with make(), redefines the existing class with the new bytes and
    // reinitializes it, then writes the local back so thisClass again names that class whatever
    // the steps in between did to it. Any failure is logged and the previously loaded class stays
    // in use.
    ctClass.addMethod(CtNewMethod.make(
        "public void " + methodReinit + "() {"
            + "  if (thisClass == null) {"
            + "    return;"
            + "  }"
            + "  Class klass = thisClass;"
            + "  LoggerFactory.getInstance().log(\"JRebel-Javassist: Regenerating class '\" + klass.getName() + \"'\");"
            + "  try {"
            + "    javassist.bytecode.ClassFile cf = make();"
            + "    byte[] bytecode = " + methodToBytecode + "(cf);"
            + "    IntegrationFactory.getInstance().redefineReloadableClass(klass, bytecode);"
            + "    ReloaderFactory.getInstance().reinitClass(klass);"
            + "    thisClass = klass;"
            + "  }"
            + "  catch (Throwable t) {"
            + "    LoggerFactory.getInstance().errorEcho(t);"
            + "  }"
            + "}",
        ctClass));

    // - beforeCheck
    ctClass.addMethod(CtNewMethod.make(
        "public void beforeCheck(ClassLoader cl, String className) {"
            + "  Collection dependencies = " + fieldDependentClasses + ".keySet();"
            + "  for (Iterator it = dependencies.iterator(); it.hasNext();) {"
            + "    ReloaderFactory.getInstance().checkAndReload((Class) it.next());"
            + "  }"
            + "}",
        ctClass));

    // - priority
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));

    // - onClassEvent
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {"
            + "  if (" + fieldDependentClasses + ".containsKey(klass)) {"
            + "    " + methodReinit + "();"
            + "  }"
            + "}",
        ctClass));
  }

  /**
   * Writes the class file through a DataOutputStream into a byte array, closing the stream in
   * finally; an exception from write reaches the caller, and both callers catch Throwable.
   */
  private void addToBytecode(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
        "private static byte[] " + methodToBytecode + "(Object obj) {"
            + "  javassist.bytecode.ClassFile cf = (javassist.bytecode.ClassFile) obj;"
            + "  ByteArrayOutputStream barray = new ByteArrayOutputStream();"
            + "  DataOutputStream out = new DataOutputStream(barray);"
            + "  try {"
            + "    cf.write(out);"
            + "  }"
            + "  finally {"
            + "    out.close();"
            + "  }"
            + "  return barray.toByteArray();"
            + "}",
        ctClass));
  }
}
