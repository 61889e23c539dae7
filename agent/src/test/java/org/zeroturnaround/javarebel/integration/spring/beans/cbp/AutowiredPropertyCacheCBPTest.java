/*
 * A unit test that loads Spring's bean factory and this test's beans through its own class loader,
 * which runs AutowiredPropertyCacheCBP on the bytes of
 * AutowiredAnnotationBeanPostProcessor$AutowiredFieldElement before defining that class. Because
 * those classes are defined by that loader, they are distinct from the ones the test compiles
 * against, so the test drives DefaultListableBeanFactory only through reflection. It registers a
 * prototype Target and one Dep and checks which name gets injected. Then it registers a primary
 * Dep and checks that the next Target receives it.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class AutowiredPropertyCacheCBPTest {

  public static class Dep {
    public String name;

    public void setName(String name) {
      this.name = name;
    }
  }

  public static class Target {
    @Autowired
    public Dep dep;
  }

  /**
   * Loads Spring and the beans above on its own, patching the autowired field element as it loads.
   */
  static class PatchingLoader extends ClassLoader {
    PatchingLoader() {
      super(AutowiredPropertyCacheCBPTest.class.getClassLoader());
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // Only Spring classes and this test's nested classes are defined here. All other classes,
      // such as those of the JDK, go to the parent, so they stay shared with the test.
      if (!name.startsWith("org.springframework.") && !name.startsWith(AutowiredPropertyCacheCBPTest.class.getName())) {
        return super.loadClass(name, resolve);
      }
      // Taking the per-name lock and checking findLoadedClass first keeps a class from being
      // defined twice, which defineClass would refuse with a LinkageError.
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        if (c == null) {
          byte[] b = bytes(name);
          // Only this one class is rewritten, so every autowired field element the factory creates
          // through this loader carries the patch.
          if ("org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor$AutowiredFieldElement".equals(name)) {
            b = new AutowiredPropertyCacheCBP("cachedFieldValue").process(this, name, b);
          }
          c = defineClass(name, b, 0, b.length);
        }
        return c;
      }
    }

    private byte[] bytes(String name) throws ClassNotFoundException {
      try {
        // The bytes come from the parent's resources so that this loader defines the class itself
        // instead of delegating it. A missing resource becomes ClassNotFoundException.
        InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
        if (in == null) {
          throw new ClassNotFoundException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
      } catch (java.io.IOException e) {
        throw new ClassNotFoundException(name, e);
      }
    }
  }

  @Test
  public void prototypeGetsThePrimaryBeanAddedAfterItsFirstInjection() throws Exception {
    ClassLoader cl = new PatchingLoader();
    Class<?> factoryClass = cl.loadClass("org.springframework.beans.factory.support.DefaultListableBeanFactory");
    Object factory = factoryClass.newInstance();
    Class<?> registry = cl.loadClass("org.springframework.beans.factory.support.BeanDefinitionRegistry");
    Class<?> definition = cl.loadClass("org.springframework.beans.factory.config.BeanDefinition");
    Class<?> rootDefinition = cl.loadClass("org.springframework.beans.factory.support.RootBeanDefinition");
    Method register = registry.getMethod("registerBeanDefinition", String.class, definition);
    Method getBean = factoryClass.getMethod("getBean", String.class);

    // Without this post processor the @Autowired field would stay null. setBeanFactory gives it
    // the factory to look up candidates in.
    Object bpp = cl.loadClass("org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor").newInstance();
    bpp.getClass().getMethod("setBeanFactory", cl.loadClass("org.springframework.beans.factory.BeanFactory")).invoke(bpp, factory);
    factoryClass.getMethod("addBeanPostProcessor", cl.loadClass("org.springframework.beans.factory.config.BeanPostProcessor")).invoke(factory, bpp);

    Object target = rootDefinition.getConstructor(Class.class).newInstance(cl.loadClass(Target.class.getName()));
    // With prototype scope, each getBean builds a new Target and runs injection again, so the
    // second getBean sees the bean definitions as they stand at that point.
    rootDefinition.getMethod("setScope", String.class).invoke(target, "prototype");
    register.invoke(factory, "target", target);
    register.invoke(factory, "dep1", depDefinition(cl, rootDefinition, "first"));
    // While dep1 is the only bean of type Dep, it is the single candidate that gets injected.
    assertEquals("first", depName(getBean.invoke(factory, "target")));

    // a reload of the bean definitions adds a primary bean of the same type: it is injected from now on
    Object second = depDefinition(cl, rootDefinition, "second");
    rootDefinition.getMethod("setPrimary", boolean.class).invoke(second, true);
    register.invoke(factory, "dep2", second);
    // Now that there are two Dep candidates, the primary flag on dep2 decides which one is
    // injected.
    assertEquals("second", depName(getBean.invoke(factory, "target")));
  }

  /**
   * Builds a RootBeanDefinition for this loader's Dep with the property "name" set, which the
   * factory applies through setName.
   */
  private static Object depDefinition(ClassLoader cl, Class<?> rootDefinition, String name) throws Exception {
    Object def = rootDefinition.getConstructor(Class.class).newInstance(cl.loadClass(Dep.class.getName()));
    Object pvs = rootDefinition.getMethod("getPropertyValues").invoke(def);
    pvs.getClass().getMethod("add", String.class, Object.class).invoke(pvs, "name", name);
    return def;
  }

  private static String depName(Object target) throws Exception {
    // The fields are read reflectively because Target and Dep here are the loader's own copies,
    // not the classes visible to the test.
    Object dep = target.getClass().getField("dep").get(target);
    return (String) dep.getClass().getField("name").get(dep);
  }
}
