/*
 * Replaces the body of reloadTagFileClassLoader with code that reads the class names from the
 * tagFileClassLoader field's private modTimes map. It registers those names with
 * ReinitClassReloadListener, so that their classes are reinitialized on later reload events. The
 * original body is discarded entirely. The reflective Field for modTimes is resolved once, through
 * a nested holder class, and every Throwable in the injected code is logged.
 */
package org.zeroturnaround.javarebel.integration.servlet.weblogic;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Compatibility with Javelinx tagfile. 
 */
public class TagFileHelperCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use Collection, LoggerFactory,
    // ReinitClassReloadListener and TagFileHelperCBP without package prefixes.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.servlet.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.servlet.weblogic");

    CtMethod reloadTagFileClassLoaderMethod = ctClass.getDeclaredMethod("reloadTagFileClassLoader");
    reloadTagFileClassLoaderMethod.setBody(
        "{" +
        /**/"  try {" +
        /**/"    Collection classNames = TagFileHelperCBP.getClassNames(tagFileClassLoader);" +
        /**/"    ReinitClassReloadListener.addClasses(classNames);" +
        /**/"  } catch (Throwable t) {" +
        /**/"    LoggerFactory.getInstance().error(t);" +
        /**/"  }" +
        "}");
  }

  /**
   * Returns the live key set of modTimes, or null when the field could not be resolved. Any
   * reflection failure propagates to the injected catch.
   */
  public static Collection getClassNames(ClassLoader changeAwareClassLoader) throws Exception {
    Field field = Helper.FIELD_MOD_TIMES;
    if (field == null) return null;
    Map map = (Map) field.get(changeAwareClassLoader);
    return map.keySet();
  }

  /**
   * FIELD_MOD_TIMES is computed when Helper is first initialized, on the first getClassNames call,
   * and is not retried after a failure.
   */
  private static class Helper {
    private static final Field FIELD_MOD_TIMES = getModTimes();
    private static Field getModTimes() {
      try {
        Class changeAwareClassLoader = Class.forName("weblogic.utils.classloaders.ChangeAwareClassLoader");
        Field field = changeAwareClassLoader.getDeclaredField("modTimes");
        // Needed because modTimes is read through reflection from outside its declaring class.
        field.setAccessible(true);
        return field;
      } catch (Throwable t) {
        LoggerFactory.getInstance().error(t);
        return null;
      }
    }
  }

}
