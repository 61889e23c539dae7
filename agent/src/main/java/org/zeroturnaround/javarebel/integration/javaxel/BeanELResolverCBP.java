/*
 * Replaces BeanELResolver.getBeanProperty so that a property missing from a class's cached
 * BeanProperties causes that class's entry to be rebuilt once from fresh introspection before the
 * method fails. If the method with this signature is absent, it returns without changing the
 * class.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanELResolverCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m;
    try {
      m = ctClass.getMethod("getBeanProperty", "(Ljavax/el/ELContext;Ljava/lang/Object;Ljava/lang/Object;)Ljavax/el/BeanELResolver$BeanProperty;");
    } catch (NotFoundException e1) {
      return;
    }

    // $1 is the ELContext, $2 the base object and $3 the property. A null base or property throws
    // NullPointerException from getClass or toString. The per-class cache in properties is filled
    // on first use. A miss replaces the entry with a new BeanProperties and retries, and if the
    // property is still missing it throws PropertyNotFoundException naming the class and the
    // property.
    m.setBody(
        "{"+
        "  java.lang.String property = $3.toString();"+
        "  java.lang.Class baseClass = $2.getClass();"+
        "  javax.el.BeanELResolver.BeanProperties bps = (javax.el.BeanELResolver.BeanProperties) properties.get(baseClass);"+
        "  if (bps == null) {"+
        "    bps = new javax.el.BeanELResolver.BeanProperties(baseClass);"+
        "    properties.put(baseClass, bps);"+
        "  }"+
        "  javax.el.BeanELResolver.BeanProperty bp = bps.getBeanProperty(property);"+
        "  if (bp == null) {"+
        "    bps = new javax.el.BeanELResolver.BeanProperties(baseClass);"+
        "    properties.put(baseClass, bps);"+
        "    bp = bps.getBeanProperty(property);"+
        "  }"+
        "  if (bp == null) {"+
        "    throw new javax.el.PropertyNotFoundException("+
        "        javax.el.ELUtil.getExceptionMessageString($1,\"propertyNotFound\","+
        "            new java.lang.Object[] { baseClass.getName(), property }));"+
        "  } else {"+
        "    return bp;"+
        "  }"+
        "}"
        );
  }

}
