/*
 * Rewrites the processed class at load time so it implements JrEndPointBean, adding jrGetClass and
 * jrGetId methods that are compiled from source strings against the class's own fields.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.boot.JrEndPointBean;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EndpointDiscovererEndPointBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(JrEndPointBean.class.getName()));
        // When a declared beanType field exists it is returned directly; otherwise the type comes
        // from the runtime class of the bean field, and a null bean gives null.
        if (JavassistUtil.hasDeclaredField(ctClass, "beanType")) {
            ctClass.addMethod(CtNewMethod.make(
                "public Class jrGetClass() {" +
                    "  return beanType;" +
                    "}", ctClass));
        } else {
            ctClass.addMethod(CtNewMethod.make(
                "public Class jrGetClass() {" +
                    "  if (bean == null) {" +
                    "    return null;" +
                    "  }" +
                    "  return bean.getClass();" +
                    "}", ctClass));
        }

        // The compiled body needs a field named id; any id type becomes a String through toString,
        // and a null id gives null.
        ctClass.addMethod(CtNewMethod.make(
            "public String jrGetId() {" +
                "  return id != null ? id.toString() : null;" +
                "}", ctClass));
    }

}
