/*
 * Patches the autowire-capable bean factory class with Javassist so that bean creation and
 * population report to the factory's bean reloader. Created singletons are passed to a hook
 * method, and created beans are announced to the reloader. During a definition reload, beans of
 * non-reloadable classes are skipped, and property values whose scoped bean failed to resolve are
 * dropped. The populateBean and post-processor calls are wrapped with reloader bookkeeping.
 * process applies the patches in a fixed order: the doCreateBean, populateBean, autowire and
 * scoped-value steps tolerate missing methods, while the others let NotFoundException escape.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import java.util.List;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrBeanTypeFilter;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.beans.BeanPostProcessorUtil;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractAutowireCapableBeanFactoryCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * This is Java source text, not a logger; it is spliced into generated code so that the patched
   * class fetches a Spring-prefixed logger at run time.
   */
  private static final String LOG = LoggerFactory.class.getName()+".getInstance().productPrefix(\"Spring\")";

  /**
   * This logger is used only while patching, to report which patches could not be applied.
   */
  public static final Logger logger = LoggerFactory.getLogger("Spring");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // this uses java.util.Iterator
    cp.importPackage("java.util");
    // this uses org.springframework.beans.JrPostProcessor
    cp.importPackage("org.springframework.beans");
    // this uses org.springframework.beans.factory.support.RootBeanDefinition
    cp.importPackage("org.springframework.beans.factory.support");
    // this uses org.zeroturnaround.javarebel.LoggerFactory
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // This runs first and is not guarded, so a factory without the three-argument createBean fails
    // the whole process call before any other patch is applied.
    saveSingletons(cp, ctClass);
    try {
      patchDoCreateBean(ctClass);
    } catch(NotFoundException e) {
      logger.log("Not applying the patch in AbstractAutowireCapableBeanFactoryCBP, probably an old Spring version.");
      try {
        CtClass[] signature = {cp.get("java.lang.String"),
                               cp.get("org.springframework.beans.factory.support.RootBeanDefinition"),
                               cp.get(Object[].class.getName())};
        ctClass
          .getDeclaredMethod("createBean",signature)
          .insertAfter(
              "if ($_ != null && " + JrDefaultListableBeanFactory.class.getName() + ".class.isInstance($0) && ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader() != null) {" +
              "  ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader().onBeanCreation($_, $1, $2);" +
              "}"
              );
      } catch (NotFoundException e2) {
        // At this point no method was patched for creation notification, and processing continues
        // with the remaining patches.
        logger.warn("No '"+"doCreateBean"+"' nor '"+"createBean"+"' method found");
      }
    }

    try {
      patchPopulateBean(ctClass, cp);
    } catch(Exception e) {
      logger.warn("Can't patch populateBean method.", e);
    }

    // Reloading definitions before the public autowire entry points happens only when the
    // configuration property rebel.spring_reload_autowire is true.
    if(ConfigurationFactory.getInstance().getBoolean("rebel.spring_reload_autowire")) {
      try {
        patchPublicAutowire(ctClass, cp);
      } catch(Exception e) {
        logger.warn("Can't patch populateBean method.", e);
      }
    }

    handleScopedBeanCreationFailure(cp, ctClass);

    // This lookup is outside any try block, so a missing populateBean aborts process even though
    // patchPopulateBean's own failure was only logged.
    CtMethod method = ctClass.getDeclaredMethod("populateBean");
    method.setModifiers(Modifier.setPublic(method.getModifiers()));

    handleBeanPostProcessors(ctClass);
  }

  /**
   * Each lookup by name returns one matching method, so only one overload per name gets the reload
   * check. If a later name is missing, the insertions already made stay in place and the exception
   * reaches the caller.
   */
  private void patchPublicAutowire(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("autowireBeanProperties");
    String reload = JrBeanReloader.class.getName() + ".checkAndReloadBeanDefinitions();"; 

    method.insertBefore(reload);

    method = ctClass.getDeclaredMethod("autowireBean");
    method.insertBefore(reload);

    method = ctClass.getDeclaredMethod("autowire");
    method.insertBefore(reload);
  }

  private void patchPopulateBean(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    // The generated code refers to configureBean's definition local by name, which requires
    // local-variable debug information in the class. When createBean(Class) exists, the local is
    // assumed to be named mbd; otherwise it is bd.
    String definitionVariable;
    try {
      ctClass.getDeclaredMethod("createBean", new CtClass[] { cp.get(Class.class.getName()) });
      definitionVariable = "mbd";
    } catch (NotFoundException ex) {
      definitionVariable = "bd";
    }
    final String rootBeanDefinition = definitionVariable;

    // Every populateBean call inside configureBean first lets each JrPostProcessor in the
    // factory's post-processor list see the root definition, existingBean and beanName, then
    // proceeds with the original arguments.
    ctClass.getDeclaredMethod("configureBean").instrument(
          new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
              if ("populateBean".equals(m.getMethodName())) {
                m.replace(
                    "if (" + rootBeanDefinition + " instanceof RootBeanDefinition) {" +
                    "  Iterator it = getBeanPostProcessors().iterator();" +
                    "  while (it.hasNext()) {" +
                    "    Object candidate = it.next();" +
                    "    if (candidate instanceof " + JrPostProcessor.class.getName() + ") {" +
                    "      ((" + JrPostProcessor.class.getName() + ")candidate).beforePopulateBean((RootBeanDefinition)" + rootBeanDefinition + ", existingBean, beanName);" +
                    "    }" +
                    "  }" +
                    "}" +
                    "$_ = $proceed($$);"
                );
              }
            }
          });

    CtMethod method = ctClass.getDeclaredMethod("populateBean");
    // An added local is visible to both the inserted prologue and epilogue, which lets the
    // epilogue reuse the reloader found at entry.
    method.addLocalVariable("reloader", cp.get(JrBeanReloader.class.getName()));
    // $3 is the BeanWrapper argument. A JrRepopulatingBean receives the three populate arguments
    // so that it can repeat the population later. The active bean name tells the reloader's
    // expression-dependency registry which bean the dependencies seen during population belong to.
    method.insertBefore(
        "if ($3 != null) {" +
        "  Object _bean = $3.getWrappedInstance();" +
        "  if (_bean instanceof JrRepopulatingBean) {" +
        "    JrRepopulatingBean repop = (JrRepopulatingBean)_bean;" +
        "    repop.setPopulateSources($1, $2, $3);" +
        "  }" +
        "}" +
        "reloader = null;" +
        "if (" + JrDefaultListableBeanFactory.class.getName() + ".class.isInstance($0)) {" +
        "  reloader = ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader();" +
        "  if (reloader != null) {" +
        "    reloader.getExpressionDependencyRegistry().setActiveBeanName(beanName);" +
        "  }" +
        "}"
        );
    // Without the finally flag, this reset runs only when populateBean returns normally.
    method.insertAfter(
        "if (reloader != null) {" +
        "  reloader.getExpressionDependencyRegistry().setActiveBeanName(null);" +
        "}"
        );
  }

  /**
   * The hook is added to the superclass as an empty public method, so the singleton call after
   * createBean does nothing unless a subclass overrides it. Only definitions reporting isSingleton
   * pass their name, definition and created bean ($_).
   */
  private void saveSingletons(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("createBean", cp.get(new String[] {String.class.getName(), RootBeanDefinition.class.getName(), Object[].class.getName()}));
    ctClass.getSuperclass().addMethod(CtNewMethod.make(
          "public void jrSaveSingleton(String name, RootBeanDefinition bd, Object bean) {}",
          ctClass.getSuperclass()));
    m.insertAfter(
          "if ($2.isSingleton()) jrSaveSingleton($1, $2, $_);");

    // jrAutowire re-injects properties into an existing bean by wrapping it, applying the
    // factory's wrapper setup, and running populateBean with the given definition.
    ctClass.addMethod(CtNewMethod.make(
            "public void jrAutowire(String name, Object bean, RootBeanDefinition bd) {" +
            "  BeanWrapper bw = new BeanWrapperImpl(bean);" +
            "  initBeanWrapper(bw);" +
            "  populateBean(name, bd, bw);" +
            "}", ctClass));
  }

  private void patchDoCreateBean(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("doCreateBean");

    // While definitions are being reloaded, returning null skips creation for a bean whose class
    // JrBeanTypeFilter rejects. getBeanClass throws IllegalStateException when the class is not
    // resolved; that exception is swallowed, and creation continues normally.
    m.insertBefore(
        "if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
        "  try {" +
        "    if ($2 != null && $2.getBeanClass() != null) { " +
        "       if (!" + JrBeanTypeFilter.class.getName() + ".isReloadable($2.getBeanClass())) {" +
        LOG+".echo(\"Skipping reloading of bean; name = \" + $1 + \" ; class = \" + $2.getBeanClass().getName());" +
        "        return null;" +
        "      }" +
        "    }" +
        "  } catch (IllegalStateException e) {" +
           "}" +
        "}"
    );

    // The reloader hears about the bean only when one was created ($_ non-null) and this factory
    // is a JrDefaultListableBeanFactory that has a reloader.
    m.insertAfter(
        "if ($_ != null && " + JrDefaultListableBeanFactory.class.getName() + ".class.isInstance($0) && ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader() != null) {" +
        "  ((" + JrDefaultListableBeanFactory.class.getName() + ")$0).getReloader().onBeanCreation($_, $1, $2);" +
        "}"
    );
  }

  private void handleScopedBeanCreationFailure(ClassPool cp, final CtClass ctClass) throws CannotCompileException, NotFoundException{
      try {
        CtClass valueResolverClass = cp.get("org.springframework.beans.factory.support.BeanDefinitionValueResolver");
        // Everything below depends on the two-argument resolveValueIfNecessary, so older resolvers
        // leave applyPropertyValues untouched.
        valueResolverClass.getDeclaredMethod("resolveValueIfNecessary", cp.get(new String[] {Object.class.getName(), Object.class.getName()}));
      } catch (NotFoundException e) {
        // nothing to patch without the two-argument resolveValueIfNecessary
        return;
      }

      ctClass.addMethod(CtNewMethod.make(
            "private Object jrResolveValueIfNecessary(BeanDefinitionValueResolver valueResolver, Object pv, Object originalValue) {" +
            "  " + JrBeanReloader.class.getName() + ".enterScopedBeanAware();" +
            "  try {" +
            "    return valueResolver.resolveValueIfNecessary(pv, originalValue);" +
            "  }" +
            "  finally {" +
            "    " + JrBeanReloader.class.getName() + ".exitScopedBeanAware();" +
            "  }" +
            "}", ctClass));

      CtMethod m = ctClass.getDeclaredMethod("applyPropertyValues");
      m.addLocalVariable("__remove", CtClass.booleanType);
      // Javassist-added locals start unassigned, and the bytecode verifier rejects reads before a
      // write, so the flag must be set at entry.
      m.insertBefore("__remove = false;");

      // While reloading, a resolution that returns the SCOPED_BEAN_CREATION_FAILURE sentinel sets
      // __remove. The next List.add then removes the element it just appended and clears the flag.
      // For example, a list of size 2 grows to 3 with the sentinel, and remove(2) brings it back
      // to 2. Only calls whose declared receiver type is java.util.List are matched.
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("resolveValueIfNecessary".equals(m.getMethodName())) {
            m.replace(
                  "if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
                  "  $_ = jrResolveValueIfNecessary($0, $$);" +
                  "  if ($_ == " + JrBeanReloader.class.getName() + ".SCOPED_BEAN_CREATION_FAILURE)" +
                  "    __remove = true;" +
                  "}" +
                  "else {" +
                  "  $_ = $proceed($$);" +
                  "}"
                  );
          }
          else if ("add".equals(m.getMethodName()) && List.class.getName().equals(m.getClassName())) {
            m.replace(
                  "$_ = $proceed($$);" +
                  "if (__remove) {" +
                  "  $0.remove($0.size() - 1);" +
                  "  __remove = false;" +
                  "}");
          }
        }
      });
    }
  
  /**
   * The inserted $2 is the method's bean-name parameter; earlier post-processor records for that
   * bean are cleared before the chain runs.
   */
  private void handleBeanPostProcessors(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = ctClass.getDeclaredMethod("applyBeanPostProcessorsAfterInitialization");
    
    m.insertBefore(
        BeanPostProcessorUtil.class.getName() + ".clearPostProcessors((" + JrDefaultListableBeanFactory.class.getName() + ") this, $2);");
    
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("postProcessAfterInitialization".equals(m.getMethodName())) {
          // Inside this replacement, $0 is the post-processor being invoked and $2 is that call's
          // bean-name argument, so each processor run is bracketed per bean.
          m.replace(
                BeanPostProcessorUtil.class.getName() + ".beforePostProcessorRun((" + JrDefaultListableBeanFactory.class.getName() + ") this, $0);" +
                "$_ = $proceed($$);" +
                BeanPostProcessorUtil.class.getName() + ".afterPostProcessorRun((" + JrDefaultListableBeanFactory.class.getName() + ") this, $2, $0);");
        }
      }
    });
  }
}
