package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * EJSWrapperCommon holds the business objects that the container hands out for one bean. Before
 * one is handed out, the reloadable hierarchy of its class (bean class, business interfaces) is
 * checked for changes; once a class of it is reloaded, the cached business objects are dropped, so
 * the container builds them anew against the new classes (a new interface method then has a
 * wrapper that implements it).
 */
public class EJSWrapperCommonCBP extends JavassistClassBytecodeProcessor {

  private static final String[] GETTERS = { "getLocalBusinessObject", "getRemoteBusinessObject" };
  private static final String[] CACHES = { "ivBusinessLocal", "ivBusinessRemote" };

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // the reloadable classes behind the handed out objects, null until the first one
    ctClass.addField(CtField.make("private java.util.Set __classes;", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "private synchronized void __register(Class c) {" +
        "  if (__classes != null)" +
        "    return;" +
        "  java.util.Set classes = ReloaderUtil.getReloadableClassHierarchy(c);" +
        "  __classes = WeakUtil.createWeakHashSet(classes);" +
        "  if (!classes.isEmpty())" +
        "    ReloaderFactory.getInstance().addClassReloadListener((Class[]) classes.toArray(new Class[classes.size()]), WeakUtil.weak(this));" +
        "}", ctClass));

    int hooked = 0;
    CtMethod[] ms = ctClass.getDeclaredMethods();
    for (int i = 0; i < ms.length; i++) {
      for (int j = 0; j < GETTERS.length; j++) {
        if (GETTERS[j].equals(ms[i].getName()) && !ms[i].getReturnType().isPrimitive()) {
          ms[i].insertBefore("if (__classes != null) ReloaderUtil.checkAndReload(__classes);");
          ms[i].insertAfter("if (__classes == null && $_ != null) __register($_.getClass());");
          hooked++;
        }
      }
    }
    if (hooked == 0)
      throw new NotFoundException("getLocalBusinessObject/getRemoteBusinessObject in " + ctClass.getName());

    StringBuffer drop = new StringBuffer();
    for (int i = 0; i < CACHES.length; i++) {
      try {
        if (ctClass.getDeclaredField(CACHES[i]).getType().isArray())
          drop.append("if (" + CACHES[i] + " != null) java.util.Arrays.fill(" + CACHES[i] + ", null);");
      }
      catch (NotFoundException e) {
        // this version keeps no such cache
      }
    }
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  LoggerFactory.getInstance().log(\"Websphere: dropping the business objects of \" + MiscUtil.identityToString(this) + \" after \" + klass.getName() + \" was reloaded\");" +
        drop +
        "}", ctClass));
  }
}
