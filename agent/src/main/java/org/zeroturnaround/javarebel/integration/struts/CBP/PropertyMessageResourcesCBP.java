/*
 * Makes the properties-based message resources class clear its caches when its properties files
 * change. Each loadLocale call first records that locale's properties resource as a MonitoredFile
 * in a per-instance map. An added checkUpdate method compares these files at most about once a
 * second. On any change it replaces the locales, messages and formats maps with empty ones.
 * getMessage(Locale, String) calls checkUpdate first, and the JrUpdatable interface lets the
 * MessageResourcesCBP hook call it too.
 */
package org.zeroturnaround.javarebel.integration.struts.CBP;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PropertyMessageResourcesCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.struts");

    ctClass.addInterface(cp.get((jrUpdatableClassRef == null ? (jrUpdatableClassRef = loadClass("org.zeroturnaround.javarebel.integration.struts.JrUpdatable")) : jrUpdatableClassRef).getName()));

    final CtField f = new CtField(cp.get((hashMapClassRef == null ? (hashMapClassRef = loadClass("java.util.HashMap")) : hashMapClassRef).getName()), "_monitoredFiles", ctClass);
    ctClass.addField(f);
    CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // The map is created after each constructor body. It must exist before loadLocale or
      // checkUpdate lock on it.
      constructor.insertAfter("_monitoredFiles = new HashMap();");
    }
    CtField f2 = new CtField(CtClass.longType, "lastCheckTime", ctClass);
    // Marked volatile because checkUpdate reads and writes this timestamp outside the lock. It
    // starts at zero, so the first call always checks the files.
    f2.setModifiers(f2.getModifiers() | Modifier.VOLATILE);
    ctClass.addField(f2);
    CtMethod m1 = ctClass.getDeclaredMethod("loadLocale", new CtClass[]{cp.get((stringClassRef == null ? (stringClassRef = loadClass("java.lang.String")) : stringClassRef).getName())});
    // Builds the resource name from config and the locale key. For example, config com.x.Messages
    // with key en gives com/x/Messages_en.properties, and an empty key gives
    // com/x/Messages.properties. Each name is recorded only once. The context class loader is
    // tried first, and a name with no resource found is not recorded.
    m1.insertBefore(
        "String name = this.config.replace('.', '/');" +
        "if ($1.length() > 0) {" +
        "  name = name + \"_\" + $1;" +
        "}" +
        "name = name + \".properties\";" +
        "synchronized(_monitoredFiles) {" +
        "  if (!_monitoredFiles.containsKey(name)) {" +
        "    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();" +
        "    if (classLoader == null) {" +
        "      classLoader = super.getClass().getClassLoader();" +
        "    }" +
        "    URL url = classLoader.getResource(name);" +
        "    if (url != null) {" +
        "      _monitoredFiles.put(name, new MonitoredFile(new URLResource(url)));" +
        "    }" +
        "  }" +
        "}"
    );
    // Throttle example: if lastCheckTime is 5000, a call at 5800 returns at once because 6000 >
    // 5800, while a call at 6000 or later checks. The |= operator evaluates every file, so each
    // file's stored baseline is updated on every check.
    CtMethod m = CtNewMethod.make("public void checkUpdate() {" +
        "  if (lastCheckTime + 1000 > System.currentTimeMillis()) {" +
        "    return;" +
        "  }" +
        "  boolean result = false;" +
        "  synchronized(_monitoredFiles) {" +
        "    for (Iterator i = _monitoredFiles.values().iterator(); i.hasNext(); ) {" +
        "       MonitoredFile m = (MonitoredFile) i.next();" +
        "       result |= m.hasChanged();" +
        "    }" +
        "  }" +
        "  lastCheckTime = System.currentTimeMillis();" +
        "  if (result) {" +
        "    LoggerFactory.getInstance().productPrefix(\"Struts1\").echo(\"Clearing struts message cache.\");" +
        "    locales = new HashMap();" +
        "    messages = new HashMap();" +
        "    formats = new HashMap();" +
        "  }" +
        "}", ctClass);
    // Recomputes the maximum operand stack depth recorded for the compiled body before the method
    // is added.
    m.getMethodInfo().getCodeAttribute().computeMaxStack();
    ctClass.addMethod(m);
    CtMethod m2 = ctClass.getDeclaredMethod("getMessage", cp.get(new String[]{(localeClassRef == null ? (localeClassRef = loadClass("java.util.Locale")) : localeClassRef).getName(),
    (stringClassRef == null ? (stringClassRef = loadClass("java.lang.String")) : stringClassRef).getName()}));
    m2.insertBefore("{" +
        "  checkUpdate();" +
        "}");
  }
  static Class jrUpdatableClassRef;
  static Class hashMapClassRef;
  static Class stringClassRef;
  static Class localeClassRef;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
