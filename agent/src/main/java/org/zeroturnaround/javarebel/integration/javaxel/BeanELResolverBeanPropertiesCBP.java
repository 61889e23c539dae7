/*
 * Adds class-reload support to the bean-properties cache of javax.el's BeanELResolver. The class
 * becomes a ClassEventListener, and each instance registers itself with ReloaderFactory through a
 * WeakReference. Property lookups first ask the reloader to check the bean class. Three field and
 * method layouts are tried in order, and the first one found gets an onClassEvent method. That
 * method flushes the Introspector cache for the bean class and rebuilds the property map. The
 * matched flag keeps later layouts from being tried once one applies. The third layout has no
 * catch, so a NotFoundException there propagates out of process.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanELResolverBeanPropertiesCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception
  {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel");
    // The interface is added before priority and onClassEvent, and every branch adds onClassEvent
    // to satisfy it.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // Because the listener is held through a WeakReference, registering does not by itself keep
      // the cache instance reachable.
      ctConstructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }
    
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
      "  return ClassEventListener.PRIORITY_DEFAULT;" +
      "}",
      ctClass));

    boolean matched = false;
    try {
      // assumes properties is java.util.Map<String, BeanProperty>!
      ctClass.getMethod("get", "(Ljavax/el/ELContext;Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;").
        insertBefore("ReloaderFactory.getInstance().checkAndReload($0.type);");
      // The rebuild runs only for EVENT_RELOADED and only when the reloaded class is type or one
      // of its supertypes. For example, reloading a base class Animal also rebuilds the cache for
      // a Dog bean.
      ctClass.addMethod(CtNewMethod.make(
          "public void onClassEvent(int eventType, Class clazz) {" +
          "  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom($0.type)) return; " +
          "  LoggerFactory.getInstance().log(\"Reloading el cache for: \" + $0.type);" +
          "  java.beans.Introspector.flushFromCaches($0.type);" +
          "  $0.properties.clear();" +
          "  try {" +
          "    java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo($0.type);" +
          "    java.beans.PropertyDescriptor[] pds = info.getPropertyDescriptors();" +
          "    for (int i = 0; i < pds.length; i++) {" +
          "      this.properties.put(pds[i].getName(), new javax.el.BeanELResolver$BeanProperty($0.type, pds[i]));" +
          "    }" +
          "  } catch (java.beans.IntrospectionException ie) {" +
          "    throw new javax.el.ELException(ie);" +
          "  }" +
          "}",
          ctClass));
      // matched is set only after both the hook and onClassEvent are added.
      matched = true;
    } catch (NotFoundException e) {
      // ignore
    }

    if (!matched) {
      try {
        // The field lookup is only a probe: when propertyMap is absent it throws
        // NotFoundException, and this layout is skipped.
        ctClass.getDeclaredField("propertyMap");
        CtMethod ctMethod= ctClass.getMethod("getBeanProperty",
            "(Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;");
        //add a field holding the bean class whose properties are cached
        ctClass.addField(new CtField(cp.get(Class.class.getName()), "__class", ctClass));
        //check the bean class for reloading before a property lookup
        ctMethod.insertBefore("ReloaderFactory.getInstance().checkAndReload(__class);");
        //record the used class for future reloading
        for (int i = 0; i < ctConstructors.length; i++) {
          // Each constructor stores its first argument in __class, which getBeanProperty and
          // onClassEvent then treat as the bean class.
          ctConstructors[i].insertAfter("__class = $1;");
        }
        // assumes propertyMap is java.util.Map<String, BeanProperty>!
        ctClass.addMethod(CtNewMethod.make(
          "public void onClassEvent(int eventType, Class clazz) {" +
          "  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom($0.__class)) return; " +
          "  LoggerFactory.getInstance().log(\"Reloading el cache for: \" + $0.__class);" +
          "  java.beans.Introspector.flushFromCaches($0.__class);" +
          "  $0.propertyMap.clear();" +
          "  java.beans.PropertyDescriptor[] descriptors;" +
          "  try {" +
          "    java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo($0.__class);" +
          "    descriptors = info.getPropertyDescriptors();" +
          "  } catch (java.beans.IntrospectionException ie) {" +
          "    throw new javax.el.ELException(ie);" +
          "  }" +
          "  for (int i = 0; i < descriptors.length; i++) {" +
          "    $0.propertyMap.put(descriptors[i].getName(), new javax.el.BeanELResolver$BeanProperty($0.__class, descriptors[i]));" +
          "  }" +
          "}",
          ctClass));
        matched = true;
      } catch (NotFoundException e) {
        // ignore
      }
    }

    if (!matched) {
      // This probe sits outside any try, so a class matching none of the three layouts fails
      // process with NotFoundException.
      ctClass.getDeclaredField("_propMap");
      ctClass.getMethod("getBeanProperty",
          "(Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;").
        insertBefore("ReloaderFactory.getInstance().checkAndReload($0._base);");
      // getProperties gets the same reload check, so both kinds of lookup see a rebuilt map.
      ctClass.getDeclaredMethod("getProperties").
        insertBefore("ReloaderFactory.getInstance().checkAndReload($0._base);");

      CtClass prop = cp.get("javax.el.BeanELResolver$BeanProperty");
      CtConstructor beanProp = prop.getDeclaredConstructor(
        cp.get(new String[] { "java.lang.Class", "java.lang.String", "java.lang.reflect.Method" }));
      // This picks the BeanProperty constructor used for getter-only properties. If the (Class,
      // String, Method) constructor is public it is called directly. Otherwise ", null" is
      // appended, giving "new BeanProperty($0._base, propName, method , null)" in the generated
      // code.
      boolean isAccessible = Modifier.isPublic(beanProp.getModifiers());

      // assumes _propMap is java.util.Map<String, BeanProperty>!
      StringBuilder codeBuff = new StringBuilder();
      // After the descriptor pass, public, non-static, no-argument methods starting with "get" or
      // "is" are added under the decapitalized remainder. For example, "getFoo" becomes "foo" and
      // "isBar" becomes "bar". A name already present in _propMap keeps its descriptor-based
      // entry.
      codeBuff.append("public void onClassEvent(int eventType, Class clazz) {").
        append("  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom($0._base)) return; ").
        append("  LoggerFactory.getInstance().log(\"Reloading el cache for: \" + $0._base);").
        append("  java.beans.Introspector.flushFromCaches($0._base);").
        append("  $0._propMap.clear();").
        append("  try {").
        append("    java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo($0._base);").
        append("    java.beans.PropertyDescriptor[] descriptors = info.getPropertyDescriptors();").
        append("    for (int i = 0; i < descriptors.length; ++i) {").
        append("      java.beans.PropertyDescriptor descriptor = descriptors[i];").
        append("      $0._propMap.put(descriptor.getName(), new javax.el.BeanELResolver$BeanProperty($0._base, descriptor));").
        append("    }").
        append("    Method[] methods = $0._base.getMethods();").
        append("    for (int i = 0; i < methods.length; ++i) {").
        append("      Method method = methods[i];").
        append("      String name = method.getName();").
        append("      if (method.getParameterTypes().length != 0) {").
        append("        continue;").
        append("      }").
        append("      if (!(Modifier.isPublic(method.getModifiers()))) {").
        append("        continue;").
        append("      }").
        append("      if (Modifier.isStatic(method.getModifiers())) {").
        append("        continue;").
        append("      }").
        append("      String propName;").
        append("      if (name.startsWith(\"get\")) {").
        append("        propName = java.beans.Introspector.decapitalize(name.substring(3));").
        append("      } else {").
        append("        if (!(name.startsWith(\"is\"))) {").
        append("          continue;").
        append("        }").
        append("        propName = java.beans.Introspector.decapitalize(name.substring(2));").
        append("      }").
        append("      if ($0._propMap.get(propName) != null) {").
        append("        continue;").
        append("      }").
        append("      $0._propMap.put(propName, new javax.el.BeanELResolver$BeanProperty($0._base, propName, method ").
        append(isAccessible ? "" : ", null").append("));").
        append("    }").
        append("  } catch (java.beans.IntrospectionException e) {").
        append("    throw new javax.el.ELException(e);").
        append("  }").
        append("}");
      // The method is compiled against ctClass, so _base and _propMap resolve to that class's own
      // fields.
      CtMethod ctMethod = CtNewMethod.make(codeBuff.toString(), ctClass);
      ctClass.addMethod(ctMethod);
    }
  }
}
