/*
 * Hooks Spring's autowired-method injection so a security configuration bean's
 * registerGlobalAuthentication method is run again whenever the bean's class is reloaded. process
 * rewrites each reflective invoke call in the injected class's inject method; nothing is changed
 * when WebSecurityConfigurerAdapter cannot be found in the class pool. At runtime the rewritten
 * call passes bean, arguments and Method to registerBeanReloadListener before the original invoke
 * proceeds. That method adds at most one reload listener per bean class. On reload, the listener
 * removes the bean's old configurer from the builder, re-invokes the method and rebuilds, all
 * while holding the SPRING_SECURITY_AUTH monitor.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class AutowiredMethodElementCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Monitor name entered and exited around each re-run of the authentication method.
   */
  private static final String SPRING_SECURITY_AUTH = "SPRING_SECURITY_AUTH";
  
  private static final Logger logger = LoggerFactory.getLogger("Spring");
  /**
   * WeakHashMap values are strong references, so each listener lives as long as its bean class key
   * does. The synchronized wrapper lets beans created on different threads share it.
   */
  private static final Map<Class<?>, ClassEventListener> listenersAdded = Collections.synchronizedMap(new WeakHashMap<Class<?>, ClassEventListener>());
  
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.springframework.security.config.annotation.web.configuration");
    // getOrNull yields null when Spring Security's web configuration is absent, and the class is
    // then left untouched.
    final CtClass websec = classPool.getOrNull("org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter");
    if (websec == null) return;
    CtMethod method = ctClass.getDeclaredMethod("inject");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("invoke".equals(m.getMethodName())) {
          // In the replacement, $0 is the Method, $1 the target bean and $2 the argument array.
          // The listener is registered before $proceed runs the original invoke, whose result is
          // kept in $_.
          m.replace("if ($1 instanceof " + websec.getName() 
              + " && $0.getName().equals(\"registerGlobalAuthentication\")) {  "
              + AutowiredMethodElementCBP.class.getName() + ".registerBeanReloadListener($1, $2, $0);}$_ = $proceed($$);");
        }
      }
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The bytecode produced depends on whether WebSecurityConfigurerAdapter exists, so that class
    // forms the cache key.
    return CachingPolicy.keyOnClasses(cp, new String[]{"org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter"});
  }

  
  /**
   * Adds a class event listener to a bean when it registers global authentication
   */
  public static void registerBeanReloadListener(final Object bean, final Object[] args, final Method method) {
    // Only the first bean of a given class gets a listener; later beans of the same class are
    // skipped.
    if (listenersAdded.containsKey(bean.getClass())) {
      return;
    }
    // The listener keeps only weak references to the bean, the method's class and the arguments,
    // so the bean class stays collectable as the key of listenersAdded. The method is found again
    // by name on each event: the Method passed in goes with the injection metadata, which is
    // rebuilt for reloadable classes.
    final WeakReference<Object> beanRef = new WeakReference<Object>(bean);
    final WeakReference<Class<?>> declaringClassRef = new WeakReference<Class<?>>(method.getDeclaringClass());
    final String methodName = method.getName();
    final WeakReference<?>[] argRefs = new WeakReference<?>[args.length];
    for (int i = 0; i < args.length; i++) {
      argRefs[i] = new WeakReference<Object>(args[i]);
    }
    ClassEventListener listener = new ClassEventListener() {

      public void onClassEvent(int eventType, Class<?> klass) {
        // 1 is the reload event
        if (eventType != 1) {
          return;
        }
        Object bean = beanRef.get();
        Class<?> declaringClass = declaringClassRef.get();
        if (bean == null || declaringClass == null) {
          return;
        }
        // Arguments that were collected come back as null and are passed on as null.
        Object[] args = new Object[argRefs.length];
        for (int i = 0; i < argRefs.length; i++) {
          args[i] = argRefs[i].get();
        }
        logger.debug("Reloading 'registerGlobalAuthentication' method content from " + bean.getClass().getName());
        try {
          // The monitor is released in finally, so a failing reflective call cannot leave it held.
          MonitorUtil.enter(SPRING_SECURITY_AUTH);
          // Order matters: the old configurer for this bean's class is dropped, the method adds a
          // fresh one, then the builder is rebuilt.
          removePreviousConfigurer(bean, args);
          // Looking the method up again on each event picks up the reloaded body. A
          // NoSuchMethodException lands in the generic Exception branch.
          findMethod(declaringClass, args.length).invoke(bean, args);
          doBuildConfigurers(args);
        } catch (InvocationTargetException e) {
          logger.error(e);
        } catch (IllegalAccessException e) {
          logger.error(e);
        } catch (Exception e) {
          logger.errorEcho("Can not reload global authentication from '" + bean.getClass().getName() + "'");
          if (e.getMessage() != null) {
            logger.infoEcho("Error message: " + e.getMessage());
          }
          logger.error(e);
        } finally {
          MonitorUtil.exit(SPRING_SECURITY_AUTH);
        }
      }

      // Matches on name and parameter count only, so with same-count overloads the first in
      // getDeclaredMethods order wins. setAccessible allows non-public methods to be called.
      private Method findMethod(Class<?> declaringClass, int paramCount) throws NoSuchMethodException {
        for (Method m : declaringClass.getDeclaredMethods()) {
          if (m.getName().equals(methodName) && m.getParameterTypes().length == paramCount) {
            m.setAccessible(true);
            return m;
          }
        }
        throw new NoSuchMethodException(declaringClass.getName() + "." + methodName);
      }

      // Reflective lookups are not kept in fields: a Method holds its class, and so the
      // application's class loader.
      private void removePreviousConfigurer(final Object bean, final Object[] args) {
        // Only supports the ObjectBuilder version
        if (args.length == 1) {
          try {
            // Uses the builder's public removeConfigurer(Class) and passes the bean's class as the
            // key. A failure is only logged and the reload goes on.
            args[0].getClass().getMethod("removeConfigurer", Class.class).invoke(args[0], bean.getClass());
          } catch (Exception e) {
            logger.error(e);
          }
        }
      }
      
      private void doBuildConfigurers(final Object[] args) {
        // Only supports the ObjectBuilder version
        if (args.length == 1) {
          try {
            // doBuild is looked up on AbstractConfiguredSecurityBuilder rather than on the
            // argument's own class. setAccessible lets it be called even if it is not public.
            Method doBuildMethod = Class.forName("org.springframework.security.config.annotation.AbstractConfiguredSecurityBuilder")
                    .getDeclaredMethod("doBuild");
            doBuildMethod.setAccessible(true);
            doBuildMethod.invoke(args[0]);
          } catch (Exception e) {
            logger.error(e);
          }
        }
      }

      public int priority() {
        return -1;
      }
    };
    listenersAdded.put(bean.getClass(), listener);
    // The listener is tied to the bean's own class, so only reloads of that class trigger a
    // re-run.
    ReloaderFactory.getInstance().addClassReloadListener(bean.getClass(), WeakUtil.weak(listener));
  }
  
}
