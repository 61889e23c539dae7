/*
 * Rewrites a property source class so it records the resource its properties were loaded from,
 * watches that resource, and refreshes the properties before they are read. process picks names
 * based on whether the class declares loadPropertiesForResource, adds two fields, and instruments
 * constructors that call super to capture the loader's argument and create a monitor. It then adds
 * jrReloadProps and overrides three lookup methods so that each one calls it first.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.springframework.core.JrReloadablePropertySource;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.core.SpringResource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Remembers the resource a property source was loaded from and reloads its properties when that resource changes.
 */
public class ResourcePropertySourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.core.io.support");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The defaults target the static PropertiesLoaderUtils.loadProperties call that takes an
    // EncodedResource, so the stored value is unwrapped with getResource() before it is monitored.
    String resType = "EncodedResource";
    String getResourceInvocation = ".getResource()";
    String loadPropsWithClassInvocation = "PropertiesLoaderUtils.loadProperties";
    String propsLoaderMethodName;

    // All four names switch together, so the captured field's type always matches the first
    // argument of the intercepted call and of the later reload call.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "loadPropertiesForResource")) {
      // reuse the loadPropertiesForResource method declared by the class itself
      resType = "Resource";
      getResourceInvocation = "";
      propsLoaderMethodName = "loadPropertiesForResource";
      loadPropsWithClassInvocation = "loadPropertiesForResource";
    } else {
      propsLoaderMethodName = "loadProperties";
    }

    // jrResource holds the loader's first argument. jrMonitoredResource stays null unless a
    // constructor captured a resource and building the monitor succeeded.
    ctClass.addField(CtField.make("private " + resType + " jrResource;", ctClass));
    ctClass.addField(CtField.make("private MonitoredResource jrMonitoredResource = null;", ctClass));

    ctClass.addInterface(cp.get(JrReloadablePropertySource.class.getName()));

    CtConstructor[] ctCons = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctCons.length; i++) {
      final CtConstructor ctCon = ctCons[i];
      // Only constructors that call super are instrumented. A constructor delegating to this(...)
      // still ends up running one of them.
      if (ctCon.callsSuper()) {
        ctCon.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException{
            if (m.getMethodName().equals(propsLoaderMethodName)) {
              // The original call still runs and its result is kept as $_, and only then is its
              // first argument stored. Each matching call in a constructor overwrites jrResource,
              // so the last one wins.
              m.replace("{ $_ = $proceed($$); jrResource = $1;}");
            }
          }
        });

        // This runs after the constructor body. If no loader call stored a resource, no monitor is
        // made. An IOException while wrapping the resource only logs a warning, and
        // jrMonitoredResource stays null, so later reloads never happen.
        ctCon.insertAfter("{ if (jrResource != null) {" +
                          " try { jrMonitoredResource = new MonitoredResource(" +
                              "new " + SpringResource.class.getName() + "(jrResource" + getResourceInvocation + "));" +
                          "} catch (IOException ioe) {" +
                              "LoggerFactory.getLogger(\"Spring\").warn(\"Unable to monitor the following PropertySource resource: \" + jrResource);" +
                          "}}}");
      }
    }

    // Returns true only when a monitor exists and reports a change. The inherited source field is
    // cast to Hashtable, whose own methods lock the table, so holding that lock across clear and
    // putAll stops other table calls from running in the middle of a reload.
    ctClass.addMethod(CtNewMethod.make("public boolean jrReloadProps() {" +
                                       "  if (jrMonitoredResource != null && jrMonitoredResource.modified()) {" +
                                       "    LoggerFactory.getLogger(\"Spring\").info(\"Reloading properties for \" + $0);" +
                                       "    Hashtable ht = (Hashtable) source;" +
                                       "    synchronized (ht) {" +
                                       "      ht.clear();" +
                                       "      ht.putAll(" + loadPropsWithClassInvocation + "(jrResource));" +
                                       "    }" +
                                       "    return true;" +
                                       "  }" +
                                       "  return false;" +
                                       "}", ctClass));


    // Every lookup checks for a change first, so an edited resource is picked up on the next read
    // without any separate trigger.
    overrideWithReloadCheck(ctClass, "boolean", "containsProperty", "String name");
    overrideWithReloadCheck(ctClass, "Object", "getProperty", "String name");
    overrideWithReloadCheck(ctClass, "String[]", "getPropertyNames", "");
  }

  /**
   * Builds an override that calls jrReloadProps and then passes the same arguments to the
   * superclass method; params is a Java parameter list, empty for methods without arguments.
   */
  private void overrideWithReloadCheck(CtClass ctClass, String retType, String methodName, String params) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make("public " + retType + " " + methodName + "(" + params + ") {"
                                       + "  jrReloadProps();"
                                       + "  return super." + methodName + "($$);"
                                       + "}", ctClass));
  }
}
