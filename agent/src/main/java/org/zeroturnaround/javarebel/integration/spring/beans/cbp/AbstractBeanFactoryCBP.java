/*
 * Rewrites a Spring bean factory class as it loads, using Javassist, so its beans can be reloaded
 * at runtime. process runs every patch in one pass over the same CtClass. It adds a
 * springBeanReloader field, which the patched constructors fill and which destroySingletons,
 * setParentBeanFactory and getReloader read. It also adds a synchronized set of known classes,
 * filled from resolveBeanClass and getType. It injects code into doGetBean,
 * getObjectForBeanInstance and getMergedBeanDefinition to check for reloads, to let the reloader
 * turn off metadata caching, and to soften creation failures while reloading.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.PackageBasedFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * Every patch is written as Java source that Javassist compiles against the target class, so any
 * field or method that source names must exist in that class or its superclasses, or process
 * throws.
 */
public class AbstractBeanFactoryCBP extends JavassistClassBytecodeProcessor {

  /**
   * The generated source in several methods names springBeanReloader literally, so changing this
   * constant alone would leave those snippets pointing at a field that no longer exists.
   */
  public static final String FIELD_RELOADER = "springBeanReloader";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source use short names such as JrBeanReloader,
    // ReloaderFactory, Logger, List and Set, so they must be registered before any snippet below
    // is compiled.
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");

    // Inject internal reloader
    ctClass.addField(new CtField(cp.get(JrBeanReloader.class.getName()), FIELD_RELOADER, ctClass));

    // report version and create the reloader
    patchConstructors(ctClass);

    // add destroy singletons method
    addDestroySingletons(ctClass);

    // check for reload before returning a bean instance
    patchGetObjectForBeanInstance(ctClass);

    // alter if merged beandef is cached.
    patchGetMergedBeanDefinitions(cp, ctClass);

    // make method to remove bean definition
    addRemoveBeanDefinition(ctClass);

    // suppress scoped bean failures while reloading is in progress
    suppressScopedBeanFailureWhileReloading(cp, ctClass);

    // Adds the jrKnownClasses field before the methods that use it, because the source of those
    // methods only compiles once the field is present.
    implementHasReloadableClassMethod(ctClass, cp);

    // getEmbeddedValueResolvers compiles only if the patched class declares or inherits a field
    // named embeddedValueResolvers.
    addInterface(ctClass,cp);

    // Register new sub-factory
    patchSetParentBeanFactory(ctClass);

    propagateUsedConstructorToBeanDefinition(ctClass, cp);
   }


  /**
   * After doGetBean returns normally, copies the constructor signature recorded on the merged
   * definition it used onto the registered definition for the same name. If doGetBean looks up the
   * merged definition more than once, the last value captured wins.
   */
  private void propagateUsedConstructorToBeanDefinition(CtClass ctClass,
                                                        ClassPool cp) throws NotFoundException, CannotCompileException {
    try {
      CtMethod doGetBean = ctClass.getDeclaredMethod("doGetBean");
      doGetBean.addLocalVariable("usedMergedBd", cp.get(BeanDefinition.class.getName()));
      doGetBean.addLocalVariable("jrBeanName", cp.get(String.class.getName()));
      // Locals added with addLocalVariable start out unassigned, so they are set to null here;
      // that keeps the null checks in the after-block valid on paths that never reach the captured
      // calls.
      doGetBean.insertBefore("usedMergedBd = null;jrBeanName = null;");

      doGetBean.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getMergedLocalBeanDefinition".equals(m.getMethodName())) {
            // Keeps the call's original result as the return value and also stores it in the
            // local.
            m.replace("$_ = $proceed($$);usedMergedBd = $_;");
          } else if ("transformedBeanName".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);jrBeanName = $_;");
          }
        }
      });

      // insertAfter without the finally option runs only on normal return, so nothing is copied
      // when doGetBean throws.
      doGetBean.insertAfter(
       "if (jrBeanName != null && usedMergedBd != null && usedMergedBd instanceof org.springframework.beans.JrBeanDefinition) {"+
       "  org.springframework.beans.JrBeanDefinition jrUsedMergedBd = (org.springframework.beans.JrBeanDefinition) usedMergedBd;"+
       "  org.springframework.beans.factory.config.BeanDefinition beanDef = getBeanDefinition(jrBeanName);"+
       "  if (beanDef instanceof org.springframework.beans.JrBeanDefinition) {"+
       "    org.springframework.beans.JrBeanDefinition jrBeanDef = (org.springframework.beans.JrBeanDefinition) beanDef;"+
       "    jrBeanDef.setUsedConstructorSignature(jrUsedMergedBd.getUsedConstructorSignature());"+
       "  }"+
       "}");

    } catch (NotFoundException e) {
      // no doGetBean in this version, nothing to propagate
    }
   }

  private void addInterface(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
     "public JrBeanReloader getReloader() {"+
     "  return springBeanReloader;"+
     "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
     "public List getEmbeddedValueResolvers() {"+
     "  return embeddedValueResolvers;"+
     "}", ctClass));
  }

  private void patchGetObjectForBeanInstance(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // $1 is the bean instance about to be returned; its class is checked for changes first, so a
    // modified class is reloaded before the bean is handed out. A null instance is skipped.
    ctClass.getDeclaredMethod("getObjectForBeanInstance").insertBefore(
     "if ($1 != null) {"+
     "  ReloaderFactory.getInstance().checkAndReload($1.getClass());"+
     "}");
  }

  private void patchGetMergedBeanDefinitions(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod getMBD;
    try {
      // Tries the three-argument overload first and falls back to the two-argument one; if neither
      // exists, NotFoundException leaves process.
      getMBD = ctClass.getDeclaredMethod("getMergedBeanDefinition", cp.get(new String[] {
       String.class.getName(),
       BeanDefinition.class.getName(),
       BeanDefinition.class.getName()}));
      LoggerFactory.getLogger("Spring").info("Spring 2.5+ getMergedBeanDefinition patched.");
    } catch (NotFoundException e) {
      getMBD = ctClass.getDeclaredMethod("getMergedBeanDefinition", cp.get(new String[] {
       String.class.getName(),
       BeanDefinition.class.getName()}));
      LoggerFactory.getLogger("Spring").info("Spring 2.0 getMergedBeanDefinition patched.");
    }

    getMBD.instrument(
     new ExprEditor() {
       public void edit(MethodCall m) throws CannotCompileException {
         if ("isCacheBeanMetadata".equals(m.getMethodName())) {
           // While JrBeanReloader.disableMetadataCaching.get() returns non-null,
           // isCacheBeanMetadata reads as false and the original call is skipped by
           // short-circuiting, so a freshly merged definition is not kept in the cache. Otherwise
           // the original answer is used.
           m.replace("$_ = JrBeanReloader.disableMetadataCaching.get() == null && $proceed($$);");
         }
       }
     }
    );
  }

  private void addDestroySingletons(CtClass ctClass) throws CannotCompileException {
    // Overrides the inherited destroySingletons: the reloader, if one was created, is shut down
    // before the superclass destroys the singletons.
    ctClass.addMethod(CtNewMethod.make(
     "public void destroySingletons() {"+
     "  if (springBeanReloader != null) {"+
     "    springBeanReloader.destroy();" +
     "  }"+
     "  super.destroySingletons();"+
     "}", ctClass));
  }

  private void addRemoveBeanDefinition(CtClass ctClass) throws CannotCompileException {

    try {
      // Used only as a probe; the return value is ignored, and NotFoundException selects the
      // fallback that works on the cache map directly.
      ctClass.getDeclaredMethod("clearMergedBeanDefinition");
      ctClass.addMethod(CtNewMethod.make(
       "public void jrRemoveBeanDefinition(String beanName) {"+
       "  Logger log = LoggerFactory.getLogger(\"Spring\");"+
       "  log.trace(\"Clearing merged bean definition: \" + beanName);"+
       "  clearMergedBeanDefinition(beanName);" +
       "}", ctClass));
    } catch (NotFoundException e) {
      // no clearMergedBeanDefinition, remove from the cache directly
      ctClass.addMethod(CtNewMethod.make(
       "public void jrRemoveBeanDefinition(String beanName) {"+
       "  Logger log = LoggerFactory.getLogger(\"Spring\");"+
       "  log.trace(\"Clearing merged bean definition: \" + beanName);"+
       "  synchronized (mergedBeanDefinitions) {"+
       "    try {"+
       "      mergedBeanDefinitions.remove(getBeanDefinition(beanName));"+
       "    } catch (NoSuchBeanDefinitionException ignore) {}"+
       "  }"+
       "}", ctClass));
    }
  }

  /**
   * Only constructors that call super are patched. A constructor that delegates to this(...) ends
   * up in one that calls super, so the report and reloader creation run once per instance.
   */
  private void patchConstructors(CtClass ctClass) throws CannotCompileException {
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i].callsSuper()) {
        // If the instance is not a ConfigurableListableBeanFactory, or creating the reloader
        // throws, springBeanReloader stays null. That is why every other injected use of the field
        // checks for null first.
        cs[i].insertAfter(
         "new " + VersionStats.class.getName() + "(\"spring-framework\", "+
         "  new " + MajorMinorOnlyFrameworkVersion.class.getName() + "(" +
         "    new " + PackageBasedFrameworkVersion.class.getName() + "(getClass())" +
         "  )" +
         ").report();" +
         "if (this instanceof ConfigurableListableBeanFactory) {"+
         "  try{"+
         "    " + FIELD_RELOADER + " = new JrBeanReloader((ConfigurableListableBeanFactory) this);"+
         "  } catch (Throwable e) {"+
         "    Logger log = LoggerFactory.getLogger(\"Spring\");"+
         "    log.infoEcho(\"Bean factory \" + this.getClass().getName() + \" is unknown and will not be reloadable\");"+
         "    log.error(\"Creating reloader failed with: \" + e.getMessage(), e);"+
         "  }" +
         "}");
      }
    }
  }

  private void suppressScopedBeanFailureWhileReloading(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Targets only the four-argument doGetBean; JavassistUtil returns null when it is absent, and
    // the method is then left unchanged.
    CtMethod doGetBean = JavassistUtil.getDeclaredMethod(ctClass, "doGetBean", new String[]{ String.class.getName(), Class.class.getName(), Object[].class.getName(), boolean.class.getName() });
    if (doGetBean != null) {
      doGetBean.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          try {
            // Matches only constructions of BeanCreationException through a three-parameter
            // constructor, whose first two arguments are logged as the bean name and message.
            if (BeanCreationException.class.getName().equals(e.getConstructor().getDeclaringClass().getName())
             && e.getConstructor().getParameterTypes().length == 3) {
              // The return statements inside the replacement leave doGetBean itself. In
              // scoped-bean-aware mode it returns the failure sentinel; while definitions are
              // reloading it returns null; otherwise the exception is built as before.
              e.replace(
               "if (" + JrBeanReloader.class.getName() + ".isScopedBeanAware()) {"+
               "  LoggerFactory.getInstance().productPrefix(\"Spring\").log(\"Failed to create scoped bean '\" + $1 + \"': \" + $2);" +
               "  return " + JrBeanReloader.class.getName() + ".SCOPED_BEAN_CREATION_FAILURE;" +
               "}" +
               "else if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
               "  LoggerFactory.getInstance().productPrefix(\"Spring\").log(\"Failed to create scoped bean '\" + $1 + \"': \" + $2);" +
               "  return null;" +
               "}" +
               "$_ = $proceed($$);"

              );
            }
          } catch (NotFoundException ex) {}
        }
      });
    }
  }
  
  private void implementHasReloadableClassMethod(CtClass ctClass, ClassPool cp) throws CannotCompileException, NotFoundException {
    // A synchronized set, because beans may be resolved from several threads. getReloadableClasses
    // hands out an ArrayList copy so that callers can iterate without holding its lock.
    ctClass.addField(CtField.make("Set jrKnownClasses = Collections.synchronizedSet(new HashSet());", ctClass));
    ctClass.addMethod(CtNewMethod.make(
     "public Collection getReloadableClasses() {" +
     "  return new ArrayList(jrKnownClasses);" +
     "}",
     ctClass));
    // Null classes and classes the reloader does not treat as reloadable are dropped; accepted
    // classes are also registered with the factory data when the factory is a
    // JrDefaultListableBeanFactory.
    ctClass.addMethod(CtNewMethod.make(
     "public void addReloadableClass(Class klass) {" +
     "  if (klass != null && ReloaderFactory.getInstance().isReloadableClass(klass)) {" +
     "    jrKnownClasses.add(klass);" +
     "    if (this instanceof JrDefaultListableBeanFactory) {" +
     "      ((JrDefaultListableBeanFactory) this).getBeanFactoryData().registeClass(klass);" +
     "    }" +
     "  }" +
     "}",
     ctClass));
    ctClass.addMethod(CtNewMethod.make(
     "public boolean hasReloadableClass(Class klass) {" +
     "  return jrKnownClasses.contains(klass);" +
     "}",
     ctClass));

    // Tries the overload with the extra Class array first, then the two-argument form.
    CtMethod resolveBeanClass = JavassistUtil.getDeclaredMethod(ctClass, "resolveBeanClass", new String[] {
     "org.springframework.beans.factory.support.RootBeanDefinition",
     "java.lang.String",
     Class[].class.getName()
    });
    if (resolveBeanClass == null) {
      resolveBeanClass = JavassistUtil.getDeclaredMethod(ctClass, "resolveBeanClass", new String[] {
       "org.springframework.beans.factory.support.RootBeanDefinition",
       "java.lang.String"
      });
    }
    // $_ is the Class that resolveBeanClass returns, so every bean class the factory resolves is
    // offered to the known-class set.
    resolveBeanClass.insertAfter("addReloadableClass($_);");

    CtMethod getType;
    getType = ctClass.getDeclaredMethod("getType", new CtClass[] { cp.get(String.class.getName()) });
    // Types found through getType(String) are recorded as well; a null result is filtered out by
    // addReloadableClass.
    getType.insertAfter("addReloadableClass($_);");
  }

  private void patchSetParentBeanFactory(CtClass ctClass) throws Exception {
    // Once a parent is set, the reloader registers with it; this is skipped when no reloader was
    // created.
    ctClass.getDeclaredMethod("setParentBeanFactory").insertAfter(
     "if (springBeanReloader != null) {" +
     "  springBeanReloader.registerWithParent();" +
     "}"

    );
  }
}
