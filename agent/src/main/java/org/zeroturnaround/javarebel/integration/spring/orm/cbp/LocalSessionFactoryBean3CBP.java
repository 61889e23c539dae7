/*
 * Patches a Spring Hibernate 3 session factory bean so that its session factory can be rebuilt and
 * its mapping directories are tracked. buildSessionFactory is wrapped so it records the context
 * class loader and marks the start and end of configuration with MonitoredResourceManager. When
 * mapping directories are set, it sorts them and filters duplicate resources for the length of the
 * build. Each addDirectory call is also matched with its mapping location, so directories from
 * rebel.xml class path sources are loaded as well. The result is wrapped when it is a
 * JrWrappableSessionFactory. The added WatchableBuilder and JrSessionFactoryListener methods let
 * the factory be rebuilt under the captured loader and then run the after-creation step again.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.hibernate.JrSessionFactoryListener;
import org.zeroturnaround.javarebel.hibernate.JrWrappableSessionFactory;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.spring.orm.hibernate.ConfigRegistration;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.spring.orm.helpers.LocalSessionFactoryBeanHelper;

public class LocalSessionFactoryBean3CBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("Spring-ORM");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Without a declared buildSessionFactory, or without org.hibernate.SessionFactory in the pool,
    // no member is added.
    if (hasMissingDependencies(cp, ctClass)) {
      log.trace("skipping LocalSessionFactoryBean3CBP");
      return;
    }
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util.List");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.springframework.orm.hibernate3");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.hibernate");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.orm.hibernate");
    cp.importPackage(JrWrappableSessionFactory.class.getName());

    // Set on every buildSessionFactory call from the current context loader. __buildTarget reads
    // it back for rebuilds.
    ctClass.addField(CtField.make("private WeakReference __buildClassLoader = null;", ctClass));

    implementBuilder(cp, ctClass);
    implementListener(cp, ctClass);

    processBuildSessionFactory(ctClass);

    ConfigRegistration.registerConfiguration(cp, ctClass);
  }

  private boolean hasMissingDependencies(ClassPool cp, CtClass ctClass) {
    return !(JavassistUtil.hasDeclaredMethod(ctClass, "buildSessionFactory") && cp.getOrNull("org.hibernate.SessionFactory") != null);
  }


  private void implementBuilder(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Turns the bean into a WatchableBuilder whose __buildTarget re-runs buildSessionFactory.
    ctClass.addInterface(cp.get(WatchableBuilder.class.getName()));
    // A rebuild runs under the loader captured at build time. If none was captured, or it was
    // collected, the context loader is null during the build. The previous loader, even a null
    // one, is restored afterwards.
    ctClass.addMethod(CtMethod.make("public Object __buildTarget() {" +
        " ClassLoader oldCL = Thread.currentThread().getContextClassLoader();" +
        "  try {" +
        "    if (__buildClassLoader != null) {" +
        "      Thread.currentThread().setContextClassLoader((ClassLoader)__buildClassLoader.get());" +
        "    } else {" +
        "      Thread.currentThread().setContextClassLoader(null);" +
        "    }" +
        "    return buildSessionFactory();" +
        "  }" +
        "  finally {" +
        "    Thread.currentThread().setContextClassLoader(oldCL);" +
        "  }" +
    "}", ctClass));
  }

  private void implementListener(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrSessionFactoryListener.class.getName()));

    // Direct support for Spring 2.0
    if (isSpring2(ctClass)) {
      // Added only when the class does not declare afterSessionFactoryCreation. When schemaUpdate
      // is on, the data source is exposed through configTimeDataSourceHolder during
      // updateDatabaseSchema and is cleared in finally, even if the update throws.
      ctClass.addMethod(CtMethod.make("public void afterSessionFactoryCreation() {" +
          " if (this.schemaUpdate) {" +
          "     if (this.dataSource != null) {" +
          "         configTimeDataSourceHolder.set(dataSource);" +
          "     }" +
          "     try {" +
          "         updateDatabaseSchema();" +
          "     } finally {" +
          "         if (dataSource != null) {" +
          "            configTimeDataSourceHolder.set(null);" +
          "         }" +
          "     }" +
          " }" +
      "}", ctClass));
    }
    
    // The listener entry point delegates to afterSessionFactoryCreation, whether the class
    // declares it or the step above added it.
    ctClass.addMethod(CtMethod.make("public void __afterSessionFactoryCreation() {" +
    	"  afterSessionFactoryCreation();" +
    "}", ctClass));
  }

  private void processBuildSessionFactory(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The pathFilter, pathAnalyzer and jrMappingDirectoryLocations fields hold per-build state:
    // the before-hook sets them and the after-hook resets them to null.
    ctClass.addField(CtField.make("private LocalSessionFactoryBeanHelper$PathFilter pathFilter;", ctClass));
    ctClass.addField(CtField.make("private LocalSessionFactoryBeanHelper$PathAnalyzer pathAnalyzer;", ctClass));
    ctClass.addField(CtField.make("private Resource[] jrMappingDirectoryLocations;", ctClass));

    CtMethod buildSessionFactory = ctClass.getDeclaredMethod("buildSessionFactory");
    // This is source text evaluated inside the patched method. It prefers beanClassLoader when
    // that field exists and is non-null, and otherwise uses the thread's context loader.
    String classLoader = JavassistUtil.hasDeclaredField(ctClass, "beanClassLoader") 
      ? "(beanClassLoader != null ? beanClassLoader : Thread.currentThread().getContextClassLoader())"
      : "Thread.currentThread().getContextClassLoader()";

    // When mapping directories are configured, the original array is saved in
    // jrMappingDirectoryLocations and replaced by the analyzer's sorted resources for the build.
    // The duplicate filter is pushed so the helper can apply it while mappings load.
    buildSessionFactory.insertBefore("" +
       MonitoredResourceManager.class.getName() + ".beginConf($0);" +
       "__buildClassLoader = new WeakReference(Thread.currentThread().getContextClassLoader());" + 
       "if (this.mappingDirectoryLocations != null) {" +
       " pathAnalyzer = " + LocalSessionFactoryBeanHelper.class.getName() + ".createPathAnalyzer(this.mappingDirectoryLocations, "+ classLoader +"); " +
       " pathFilter = LocalSessionFactoryBeanHelper.createDuplicateResourceFilter(pathAnalyzer.isFailed(), "+ classLoader+");" +
       "}" +
       "if (pathFilter != null) {" +
       " LocalSessionFactoryBeanHelper.push(pathFilter);" +
       " List resourcesList = pathAnalyzer.getSortedResources();" +
       " this.jrMappingDirectoryLocations = this.mappingDirectoryLocations;" +
       " this.mappingDirectoryLocations = resourcesList.toArray(new org.springframework.core.io.Resource[resourcesList.size()]);" +
       "}"
    );

    // The true flag inserts this code as a finally block, so endConf, the filter pop and the
    // restore of mappingDirectoryLocations also happen when the build throws.
    buildSessionFactory.insertAfter("" +
        MonitoredResourceManager.class.getName() + ".endConf();" +
        "if (pathFilter != null) { " +
        " pathFilter.clear(); " +
        " LocalSessionFactoryBeanHelper.pop(); " +
        " this.mappingDirectoryLocations = this.jrMappingDirectoryLocations; " +
        " this.jrMappingDirectoryLocations = null; " +
        " pathFilter = null; " +
        " pathAnalyzer = null;" +
        "} " +
        "if ($_ instanceof JrWrappableSessionFactory) {" +
        " $_ = ($r) ((JrWrappableSessionFactory) $_).wrap($0);" +
        "}"
      , true);

    // track directory resources
    buildSessionFactory.addLocalVariable("__mappingIdx", CtClass.intType);
    // Reset on each call, this counter pairs the n-th addDirectory call with the n-th entry of
    // mappingDirectoryLocations.
    buildSessionFactory.insertBefore("__mappingIdx = 0;");

    buildSessionFactory.instrument(new ExprEditor() {
       public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("addDirectory")) {
            // r is null once the calls outnumber the entries. When rebel.xml sources exist for the
            // directory $1, a new filter is pushed and each source directory other than $1 is
            // added as a rebel root. $1 itself is then added as a non-rebel root, so with sources
            // [A, B] where A equals $1, addDirectory runs for B and then $1. Without sources, the
            // call proceeds once, with pathFilter's root set around it.
            m.replace("JrResource r = null; if (__mappingIdx < this.mappingDirectoryLocations.length) { " +
              "r = (JrResource)this.mappingDirectoryLocations[__mappingIdx]; __mappingIdx++; }" +
              "RebelSource[] dirs = null;" +
              "if (r != null) { " +
              " dirs = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($1);" +
              " if (dirs != null) { " +
              "   LocalSessionFactoryBeanHelper$PathFilter filter = LocalSessionFactoryBeanHelper.createDuplicateResourceFilter(false, " + classLoader + ");" + 
              "   LocalSessionFactoryBeanHelper.push(filter);" +
              "   for (int _i = 0; _i < dirs.length; _i++) {" +
              "     File dir = dirs[_i].getDir();" + 
              "     if (!$1.equals(dir)) {" +
              " filter.setRoot(dir, true); $_ = $proceed(dir); }} " +
              " filter.setRoot($1, false); $_ = $proceed($$); " +
              " LocalSessionFactoryBeanHelper.pop();" +
              "}" +
              "} " +
              "if (pathFilter != null && r != null) { pathFilter.setRoot($1, pathAnalyzer.isRebelResource(r)); } " +
              "if (dirs == null) { $_ = $proceed($$); }" + 
              "if (pathFilter != null && r != null) { pathFilter.setRoot(null, true); }");
          }
       }
     });
  }

  /**
   * Returns true and logs when afterSessionFactoryCreation is not declared by this class itself,
   * and false when it is.
   */
  private boolean isSpring2(CtClass ctClass) {
    try {
      ctClass.getDeclaredMethod("afterSessionFactoryCreation");
      return false;
    } catch (NotFoundException e){
      log.info("looks like it is Spring 2.0");
      return true;
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keyed on org.hibernate.SessionFactory, the same class whose absence makes process skip the
    // patch.
    return CachingPolicy.keyOnClasses(cp, new String[] {
        "org.hibernate.SessionFactory"
    });
  }
}
