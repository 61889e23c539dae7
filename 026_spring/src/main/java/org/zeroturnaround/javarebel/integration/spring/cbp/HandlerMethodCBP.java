/*
 * Adds a jrShouldReload(Class) method to a handler-method class through the JrHandlerMethod
 * interface. The method decides whether a handler must be rebuilt after its bean class is
 * reloaded, by checking the stored method against the reloaded class and against a fresh
 * HandlerMethod built from the same bean and method.
 */
package org.zeroturnaround.javarebel.integration.spring.cbp;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.spring.handlermethod.JrHandlerMethod;

public class HandlerMethodCBP extends  CacheAwareJavassistClassBytecodeProcessor {

  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the generated method source use Arrays, Method, MiscUtil and HandlerMethod
    // by simple name.
    cp.importPackage(Arrays.class.getName());
    
    cp.importPackage(Method.class.getName());
    
    cp.importPackage(ReflectionUtil.class.getName());
    cp.importPackage(MiscUtil.class.getName());

    cp.importPackage("org.springframework.web.method.HandlerMethod");

    ctClass.addInterface(cp.get(JrHandlerMethod.class.getName()));

    // The generated method returns false for any class other than the bean type. It returns true
    // if the method is gone from the reloaded class or its return type changed, or if the
    // parameter counts or any parameter's annotation arrays differ. For example, adding an
    // annotation to the second parameter makes index 1 differ. The responseStatus comparison is
    // emitted only when the processed class declares that field, so the source never names a
    // missing field.
    ctClass.addMethod(
        CtNewMethod.make("public boolean jrShouldReload(Class reloadedClass) {" 
            + "  if (getBeanType() != reloadedClass) {"
            + "    return false;"
            + "  }" 
            + "    try {" 
            + "    Method m = reloadedClass.getMethod(method.getName(), method.getParameterTypes());" 
            + "    if (m.getReturnType() != method.getReturnType()) {"
            + "      return true;" 
            + "    }" 
            + "  } catch (NoSuchMethodException e) {" 
            + "    return true;" 
            + "  }" 
            + "    HandlerMethod newHandlerMethod = new HandlerMethod(bean, method);"
            + "  "
            + (JavassistUtil.hasDeclaredField(ctClass, "responseStatus") ? 
                "if (responseStatus != newHandlerMethod.responseStatus ||"
                +  "  !MiscUtil.objectEquals(responseStatusReason, newHandlerMethod.responseStatusReason)) {" 
                + "  return true;"
                + "}"
                    : "")
            + "    if (getMethodParameters().length != newHandlerMethod.getMethodParameters().length) {"
            + "    return true;"
            + "  }" 
            + "    for (int i = 0; i < getMethodParameters().length; i++) {" 
            + "    if (!Arrays.equals(getMethodParameters()[i].getParameterAnnotations(), "
            + "newHandlerMethod.getMethodParameters()[i].getParameterAnnotations())) {"
            + "      return true;" 
            + "    }" 
            + "  }"
            + "    return false;"
            + "}", ctClass));

  }

}
