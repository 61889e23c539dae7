/*
 * Rewrites a vendor adapter class with Javassist so it implements JrJpaVendorAdapter. It gains a
 * set of JrEntityManagerFactoryBean instances, one method that adds to the set and one that pushes
 * a JPA property map to every member. The set is backed by a WeakIdentityHashMap and wrapped as
 * synchronized, so adds from several threads share one lock.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.spring.JrEntityManagerFactoryBean;
import org.zeroturnaround.javarebel.spring.JrJpaVendorAdapter;

public class AbstractJpaVendorAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as Set, Collections, Map and
    // JrEntityManagerFactoryBean. Without them, CtField.make and CtNewMethod.make could not
    // compile those strings.
    cp.importPackage("java.util");
    cp.importPackage(JrEntityManagerFactoryBean.class.getName());
    cp.importPackage(WeakIdentityHashMap.class.getName());
    ctClass.addInterface(cp.get(JrJpaVendorAdapter.class.getName()));
    ctClass.addField(CtField.make("private final Set jrEntityManagerFactoryBeans = " +
        "Collections.synchronizedSet(Collections.newSetFromMap(new WeakIdentityHashMap()));", ctClass));
    // Adding a bean that is already present leaves the set unchanged. jrPropagateJpaProperties
    // loops over a toArray snapshot, so adds made during propagation do not disturb the loop.
    ctClass.addMethod(CtNewMethod.make("public void jrSetEntityManagerFactoryBean(JrEntityManagerFactoryBean entityManagerFactoryBean) {" +
        "  jrEntityManagerFactoryBeans.add(entityManagerFactoryBean);" +
        "}", ctClass));
    // Every registered bean receives the same map. Each bean overlays it on its own vendor
    // properties.
    ctClass.addMethod(CtNewMethod.make("public void jrPropagateJpaProperties(Map properties) {" +
        "  Object[] beans = jrEntityManagerFactoryBeans.toArray();" +
        "  for (int i = 0; i < beans.length; i++) {" +
        "    JrEntityManagerFactoryBean entityManagerFactoryBean = (JrEntityManagerFactoryBean) beans[i];" +
        "    entityManagerFactoryBean.jrUpdateJpaPropertyMap(properties);" +
        "  }" +
        "}", ctClass));
  }
}
