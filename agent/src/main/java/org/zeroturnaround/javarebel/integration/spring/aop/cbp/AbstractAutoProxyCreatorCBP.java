/*
 * Rewrites Spring's auto-proxy creator bytecode with Javassist so the agent can see which beans
 * get proxied and with which advisors. createProxy, and createProxyClass where declared, keep the
 * result of buildAdvisors in a local variable and report it once the method returns. They also
 * register AspectJ advice methods before running, and each proxy factory is registered after its
 * getProxy call. A per-thread marker is set after a proxy is created; jrReset clears it and
 * jrWasEligible reads it. When advisedBeans exists, the instance also listens for class reloads
 * and clears its caches on each event.
 */
package org.zeroturnaround.javarebel.integration.spring.aop.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.spring.aop.AopUtil;
import org.zeroturnaround.javarebel.integration.spring.aop.SpringAopFacade;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.JrAbstractAutoProxyCreator;
import org.springframework.beans.JrBeanWrapper;

public class AbstractAutoProxyCreatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports must be added before the source strings below are compiled, because those
    // strings name SpringAopFacade, Advisor and AbstractAutoProxyCreator by simple name.
    CBPs.DirectProcessor processor = CBPs.process(cp, ctClass);
    // jrAdvisors starts as null so the code added by insertAfter can always read it. If
    // createProxy never reaches buildAdvisors, null is what gets reported. $1 is the first
    // argument of createProxy.
    processor
      .importClass(SpringAopFacade.class)
      .importClass(JrBeanWrapper.class)
      .importPackage("org.springframework.aop")
      .importPackage("org.springframework.aop.framework.autoproxy")
      .addLocalVariableTo("createProxy", Object.class, "jrAdvisors", "null")
      .instrument("createProxy", CBPs.replaceMethodCall("buildAdvisors", "{ $_ = $proceed($$); jrAdvisors = $_; }"))
      .insertAfter("createProxy", "SpringAopFacade.reportAopInUse(AbstractAutoProxyCreator.class, $1, (Advisor[]) jrAdvisors);");

    // Applies the same capture-and-report only when createProxyClass is declared, since
    // instrumenting a method that does not exist would fail.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "createProxyClass")) {
      processor.addLocalVariableTo("createProxyClass", Object.class, "jrAdvisors", "null")
        .instrument("createProxyClass", CBPs.replaceMethodCall("buildAdvisors", "{ $_ = $proceed($$); jrAdvisors = $_; }"))
        .insertAfter("createProxyClass", "SpringAopFacade.reportAopInUse(AbstractAutoProxyCreator.class, $1, (Advisor[]) jrAdvisors);");
    }

    // Makes WeakReference, ReloaderFactory, ThreadLocal, AopUtil and the agent types usable by
    // simple name in the source strings that follow.
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage(AopUtil.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel");
    // Each contains call in postProcessAfterInitialization becomes remove on the same receiver
    // with the same argument. The lookup therefore also takes the entry out, and its result takes
    // the place of the contains result.
    ctClass.getDeclaredMethod("postProcessAfterInitialization").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("contains".equals(m.getMethodName())) {
          m.replace("$_ = $0.remove($1);");
        }
      }
    });

    // Returns false for infrastructure classes, skipped beans, DO_NOT_PROXY, or when both the
    // bean-specific interceptors and interceptorNames are empty. All lookups use bean.getClass(),
    // so bean must be non-null.
    ctClass.addMethod(CtNewMethod.make(
      ""
        + "public boolean jrIsEligible(Class c, Object bean, String beanName) {"
        + "  if (isInfrastructureClass(bean.getClass()) || shouldSkip(bean.getClass(), beanName)) {"
        + "    return false;"
        + "  }"
        + "  Object[] specificInterceptors = getAdvicesAndAdvisorsForBean(bean.getClass(), beanName, null);"
        + "  if (specificInterceptors == DO_NOT_PROXY) {"
        + "    return false;"
        + "  }"
        + "  if (specificInterceptors.length == 0 && this.interceptorNames.length == 0) {"
        + "    return false;"
        + "  }"
        + "  return true;"
        + "}", ctClass));
    // The marker is per thread, so beans created at the same time on different threads do not see
    // each other's flag.
    ctClass.addField(CtField.make("private final ThreadLocal jrMarker = new ThreadLocal();", ctClass));
    ctClass.addMethod(CtNewMethod.make(
      ""
        + "public void jrReset() {"
        + "  jrMarker.set(null);"
        + "}",
      ctClass)
    );
    ctClass.addMethod(CtNewMethod.make(
      ""
        + "public boolean jrWasEligible() {"
        + "  return jrMarker.get() != null;"
        + "}",
      ctClass)
    );

    // wrapIfNecessary is preferred and postProcessAfterInitialization is the fallback; if neither
    // is declared, nothing is marked. The flag is set only after createProxy returns normally, so
    // a call that throws leaves it unset.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "wrapIfNecessary");
    if (m == null) {
      m = JavassistUtil.getDeclaredMethod(ctClass, "postProcessAfterInitialization");
    }
    if (m != null) {
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("createProxy".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);jrMarker.set(Boolean.TRUE);");
          }
        }
      });
    }

    // Does the same marking for proxy classes built while the bean type is being determined.
    CtMethod m2 = JavassistUtil.getDeclaredMethod(ctClass, "determineBeanType");
    if (m2 != null) {
      m2.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("createProxyClass".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);jrMarker.set(Boolean.TRUE);");
          }
        }
      });
    }

    // Reload listening is added only when the class has an advisedBeans cache to clear.
    if (JavassistUtil.hasDeclaredField(ctClass, "advisedBeans")) {
      ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
      CtConstructor[] constructors = ctClass.getDeclaredConstructors();
      for (CtConstructor c : constructors) {
        // Only constructors that call super register the listener. A constructor that delegates to
        // this(...) would otherwise register the same instance twice. The WeakReference keeps the
        // registry from holding the creator alive.
        if (c.callsSuper()) {
          c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
        }
      }
      // The fixed offset above PRIORITY_CORE sets this listener's order among the reload
      // listeners.
      ctClass.addMethod(CtNewMethod.make(""
        + "public int priority() {"
        + "   return PRIORITY_CORE + 9900; "
        + "}"
        , ctClass));
      // Ignores the event type and class and clears the caches on any event. Whether
      // nonAdvisedBeans is cleared is decided here, at processing time, so the generated source
      // never names a field that is absent.
      ctClass.addMethod(CtNewMethod.make(
        ""
          + "public void onClassEvent(int eventType, Class beanClass) {"
          + "  advisedBeans.clear();"
          + "  " + (JavassistUtil.hasDeclaredField(ctClass, "nonAdvisedBeans") ? "nonAdvisedBeans.clear();" : "")
          + "}",
        ctClass));
    }

    // getDeclaredMethod throws if createProxy is absent, so this step requires it. $2 and $3 are
    // the second and third createProxy arguments.
    CtMethod createProxy = ctClass.getDeclaredMethod("createProxy");
    createProxy.insertBefore("AopUtil.registerAspectJAdviceMethods(getBeanFactory(), $2, $3);");
    if (JavassistUtil.hasDeclaredMethod(ctClass, "createProxyClass")) {
      CtMethod createProxyClass = ctClass.getDeclaredMethod("createProxyClass");
      createProxyClass.insertBefore("AopUtil.registerAspectJAdviceMethods(getBeanFactory(), $2, $3);");
    }
    // Prefers buildProxy and otherwise uses createProxy. After each getProxy call, the receiver
    // ($0, the proxy factory) is registered with the bean factory.
    CtMethod proxyMethod = JavassistUtil.getDeclaredMethod(ctClass, "buildProxy");
    if (proxyMethod == null) {
      proxyMethod = JavassistUtil.getDeclaredMethod(ctClass, "createProxy");
    }
    proxyMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getProxy")) {
          m.replace("{"
            + "  $_ = $proceed($$);"
            + "  AopUtil.registerBeanProxyFactory(getBeanFactory(), $0);"
            + "}");
        }
      }
    });

    // Passes null as the target source, which matches how jrIsEligible calls
    // getAdvicesAndAdvisorsForBean.
    ctClass.addInterface(cp.get(JrAbstractAutoProxyCreator.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      ""
        + "public Set jrGetAspectJAdviceMethodsForBean(Class beanClass, String beanName) {"
        + "  return AopUtil.getAspectJAdviceMethods(getAdvicesAndAdvisorsForBean(beanClass, beanName, null));"
        + "}",
      ctClass
    ));

    // Both helpers call buildAdvisors, so they are added only when it is declared. jrBuildAdvisors
    // looks up interceptors by the applied bean's runtime class.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "buildAdvisors")) {
      ctClass.addMethod(CtNewMethod.make(
        ""
          + "public Object[] jrGetAdvicesAndAdvisorsForBean(Class beanClass, String beanName) {"
          + "  return getAdvicesAndAdvisorsForBean(beanClass, beanName, null);"
          + "}",
        ctClass
      ));
      ctClass.addMethod(CtNewMethod.make(
        ""
          + "public Object[] jrBuildAdvisors(String beanName, Object appliedBean) {"
          + "  Object[] interceptors = jrGetAdvicesAndAdvisorsForBean(appliedBean.getClass(), beanName);"
          + "  return buildAdvisors(beanName, interceptors);"
          + "}",
        ctClass
      ));
    }
  }
}
