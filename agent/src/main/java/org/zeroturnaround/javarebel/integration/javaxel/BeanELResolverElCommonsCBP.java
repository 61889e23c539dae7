/*
 * Replaces get(ELContext, String) on the instrumented class, which holds a properties map keyed by
 * name and a type field. A name missing from the map causes the whole map to be rebuilt from fresh
 * bean introspection, and only then does the method fail. If the method is not found, the class is
 * left unchanged.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanELResolverElCommonsCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = null;

      /*
       * rebuild the cached properties map when a property is not found
       */
      try {
        m = ctClass.getMethod("get", "(Ljavax/el/ELContext;Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;");

        // On a miss, the map is cleared and type is flushed from the Introspector caches. Every
        // descriptor from the new BeanInfo is then stored under its name. For example, if a
        // reloaded class gains getAge, the first "age" lookup misses, triggers the rebuild, and
        // finds it. IntrospectionException is wrapped in ELException, and a name still missing
        // throws PropertyNotFoundException built from the context, the type name and the requested
        // name.
        m.setBody(
            "{\n"+
            "   javax.el.BeanELResolver$BeanProperty property = this.properties.get($2);\n" +
            "   if (property == null) {\n" +
            "      $0.properties.clear();\n" +
            "      java.beans.Introspector.flushFromCaches($0.type);\n" +
            "      \n" +
            "      try {\n" +
            "         java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo(this.type);\n" +
            "         java.beans.PropertyDescriptor[] pds = info.getPropertyDescriptors();\n" +
            "         for (int i = 0; i < pds.length; i++) {\n" +
            "            this.properties.put(pds[i].getName(), new javax.el.BeanELResolver$BeanProperty(\n" +
            "                  type, pds[i]));\n" +
            "         }\n" +
            "      } catch (java.beans.IntrospectionException ie) {\n" +
            "         throw new javax.el.ELException(ie);\n" +
            "      }\n" +
            "      property = this.properties.get($2);\n" +
            "      if (property == null) {\n" +
            "         throw new javax.el.PropertyNotFoundException(javax.el.ELResolver.message($1,\n" +
            "               \"propertyNotFound\",\n" +
            "               new java.lang.Object[] { type.getName(), $2 }));\n" +
            "      }\n" +
            "   }\n" +
            "   return property;\n" +
            "}"
            );
      } catch (NotFoundException e) {}
  }

}
