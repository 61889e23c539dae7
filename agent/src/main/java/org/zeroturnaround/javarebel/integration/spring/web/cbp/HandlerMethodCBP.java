/*
 * Rewrites a handler-method class at load time so that it can tell whether reloading its bean
 * class changed the handler method it wraps. process first imports names into the class pool, then
 * adds two interfaces, then generates jrShouldReload. When the class has a
 * resolvedBeanHandlerMethod field, it also registers each new instance as a reload listener and
 * adds an onClassEvent method that clears that field.
 */
package org.zeroturnaround.javarebel.integration.spring.web.cbp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.spring.handlermethod.JrHandlerMethod;

public class HandlerMethodCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source strings below use short names such as Method, Arrays,
    // HandlerMethod, MiscUtil, ReloaderFactory and WeakUtil; without them those names would not
    // resolve when Javassist compiles the methods.
    cp.importPackage(WeakReference.class.getName());
    cp.importPackage(Arrays.class.getName());
    cp.importPackage(Method.class.getName());
    cp.importPackage(ReflectionUtil.class.getName());
    cp.importPackage(MiscUtil.class.getName());
    cp.importPackage("org.springframework.web.method.HandlerMethod");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrHandlerMethod.class.getName()));

    // The generated code reads the wrapped Method through getMethod() when the superclass declares
    // it, and through the method field otherwise.
    String method = JavassistUtil.hasDeclaredMethod(ctClass.getSuperclass(), "getMethod") ? "getMethod()" : "this.method";
    // The generated method returns false for other bean types. It returns true when the method no
    // longer exists or its return type changed. It also returns true when the response status or
    // reason (only if that field exists), the parameter count, or any parameter's annotations
    // differ from a HandlerMethod newly built for the same bean and method.
    ctClass.addMethod(CtNewMethod.make("public boolean jrShouldReload(Class reloadedClass) {" +
            "  if (getBeanType() != reloadedClass) {" +
            "    return false;" +
            "  }" +
            "  " +
            "  Method method = " + method + ";" +
            "  try {" +
            "    Method m = reloadedClass.getMethod(method.getName(), method.getParameterTypes());" +
            "    if (m.getReturnType() != method.getReturnType()) {" +
            "      return true;" +
            "    }" +
            "  } catch (NoSuchMethodException e) {" +
            "    return true;" +
            "  }" +
            "  " +
            "  HandlerMethod newHandlerMethod = new HandlerMethod(bean, method);" +
            "  " +
            (JavassistUtil.hasDeclaredField(ctClass, "responseStatus") ?
                    "if (responseStatus != newHandlerMethod.responseStatus ||" +
                            "  !MiscUtil.objectEquals(responseStatusReason, newHandlerMethod.responseStatusReason)" +
                            ") {" +
                            "  return true;" +
                            "}"
                    : ""
            ) +
            "  " +
            "  if (getMethodParameters().length != newHandlerMethod.getMethodParameters().length) {" +
            "    return true;" +
            "  }" +
            "  " +
            "  for (int i = 0; i < getMethodParameters().length; i++) {" +
            "    if (!Arrays.equals(getMethodParameters()[i].getParameterAnnotations(), newHandlerMethod.getMethodParameters()[i].getParameterAnnotations())) {" +
            "      return true;" +
            "    }" +
            "  }" +
            "  " +
            "  return false;" +
            "}", ctClass));

    if (JavassistUtil.hasDeclaredField(ctClass, "resolvedBeanHandlerMethod")) {
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        // Only constructors that call super get the hook, so an instance built through a this(...)
        // chain registers once rather than once per constructor.
        if (c.callsSuper()) {
          // Registers the finished instance, wrapped by WeakUtil.weak, as a reload listener for
          // its bean type.
          c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(getBeanType(), WeakUtil.weak($0));");
        }
      }

      // Clears the cached resolvedBeanHandlerMethod for any event type, since eventType is
      // ignored.
      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
              "  this.resolvedBeanHandlerMethod = null;" +
              "}", ctClass));
    }
  }

}
