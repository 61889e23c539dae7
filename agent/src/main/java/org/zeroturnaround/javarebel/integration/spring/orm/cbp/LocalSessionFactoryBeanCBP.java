/*
 * Instruments a Spring Hibernate session-factory bean so that its mappings and scanned packages
 * can be watched and the factory rebuilt. If a required method or class is missing, nothing is
 * changed. Otherwise process adds a logger, makes the class a WatchableBuilder and rewrites
 * afterPropertiesSet, then hands the class to ConfigRegistration. In the rewritten
 * afterPropertiesSet, monitoring starts before the body and ends in a finally block. The body may
 * also run with mappingDirectoryLocations temporarily swapped for a sorted copy and a path filter
 * pushed for that run. Edits inside the body capture the LocalSessionFactoryBuilder, register
 * mapping resources and locations by URL, tag directory roots, and collect the scanned packages
 * into a watcher.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.springframework.core.JrScannerContext;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.orm.hibernate.ConfigRegistration;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class LocalSessionFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Spring-ORM");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // A class that fails any check is returned unchanged; a trace message is the only trace of the
    // skip.
    if (hasMissingDependencies(cp, ctClass)) {
      log.trace("Skipping LocalSessionFactoryBean");
      return;
    }

    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.hibernate");
    cp.importPackage("org.springframework.core.annotation");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage(ctClass.getPackageName());
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.hibernate");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.orm.hibernate");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.orm.helpers");
    cp.importPackage("org.zeroturnaround.javarebel.spring");
    cp.importPackage("org.zeroturnaround.javarebel.watcher");
    cp.importPackage(JrScannerContext.class.getName());

    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Spring-ORM\");", ctClass));

    implementBuilder(cp, ctClass);
    processAfterPropertiesSet(cp, ctClass);
    ConfigRegistration.registerConfiguration(cp, ctClass);
  }

  /**
   * True when buildSessionFactory is not declared, when SessionFactory or JrScannerContext cannot
   * be found, or when the class declares metadataSources but MetadataSources is absent.
   */
  private boolean hasMissingDependencies(ClassPool cp, CtClass ctClass) {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "buildSessionFactory")) {
      return true;
    }
    if ((cp.getOrNull("org.hibernate.SessionFactory") == null) ||
        (cp.getOrNull("org.springframework.core.JrScannerContext") == null)) {
      return true;
    }
    return (JavassistUtil.hasDeclaredField(ctClass, "metadataSources")
        && cp.getOrNull("org.hibernate.boot.MetadataSources") == null);
  }

  private void implementBuilder(ClassPool cp, CtClass ctClass)
          throws NotFoundException, CannotCompileException {
    // __buildTarget re-runs the instrumented afterPropertiesSet each time it is called and returns
    // whatever sessionFactory holds afterwards. getWatcher returns the watcher built during the
    // last package scan, or null if none was made.
    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.hibernate.WatchableBuilder"));
    ctClass.addField(CtField.make("private Watcher jrWatcher;", ctClass));
    ctClass.addMethod(CtMethod.make("public Object __buildTarget() {" +
        "  afterPropertiesSet();" +
        "  return sessionFactory;" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make("public Watcher getWatcher() {" +
        "  return jrWatcher;" +
        "}", ctClass));
  }

  private void processAfterPropertiesSet(ClassPool cp, CtClass ctClass)
          throws NotFoundException, CannotCompileException {
    // Picks the class-loader expression that the shown class supports: getResourceLoader() when
    // declared, otherwise the resourcePatternResolver field.
    String classLoaderExpr = JavassistUtil.hasDeclaredMethod(ctClass, "getResourceLoader")
        ? "getResourceLoader().getClassLoader()"
        : "resourcePatternResolver.getClassLoader()";

    // These three fields hold state for one afterPropertiesSet run only; the finally block nulls
    // them again.
    ctClass.addField(CtField.make("private LocalSessionFactoryBeanHelper$PathFilter jrPathFilter;", ctClass));
    ctClass.addField(CtField.make("private LocalSessionFactoryBeanHelper$PathAnalyzer jrPathAnalyzer;", ctClass));
    ctClass.addField(CtField.make("private Resource[] jrMappingDirectoryLocations;", ctClass));

    // Each mapping resource name is trimmed, resolved as a class-path resource through the chosen
    // class loader and added by URL. Resolution failures propagate as IOException.
    ctClass.addMethod(CtMethod.make(
        "private void jrRegisterMappingResources(LocalSessionFactoryBuilder builder) throws IOException {" +
            "  if (mappingResources == null) {" +
            "    return;" +
            "  }" +
            "  for (int i = 0; i < mappingResources.length; i++) {" +
            "    builder.addURL(new ClassPathResource(mappingResources[i].trim(), " + classLoaderExpr +
            ").getURL());" +
            "  }" +
            "}",
        ctClass)
    );

    // A location is added by URL when ResourceHelper.toUrl yields one; otherwise its input stream
    // is added instead.
    ctClass.addMethod(CtMethod.make(
        "private void jrRegisterMappingLocations(LocalSessionFactoryBuilder builder) {" +
            "  if (mappingLocations == null) {" +
            "    return;" +
            "  }" +
            "  for (int i = 0; i < mappingLocations.length; i++) {" +
            "    URL url = ResourceHelper.toUrl(mappingLocations[i]);" +
            "    if (url != null) {" +
            "      builder.addURL(url);" +
            "    }" +
            "    else {" +
            "      builder.addInputStream(mappingLocations[i].getInputStream());" +
            "    }" +
            "  }" +
            "}",
        ctClass)
    );

    // Throws NotFoundException if afterPropertiesSet is not declared on this class.
    CtMethod method = ctClass.getDeclaredMethod("afterPropertiesSet");

    // declare local variable
    method.addLocalVariable("__builder", cp.get(ctClass.getPackageName() + ".LocalSessionFactoryBuilder"));

    // When mappingDirectoryLocations is set, an analyzer and a duplicate-resource filter are built
    // from it. The filter is pushed, the original array is saved, and the field is replaced by the
    // analyzer's sorted resources for the rest of the body.
    method.insertBefore("MonitoredResourceManager.beginConf($0);" +
        "if (mappingDirectoryLocations != null) {" +
        "  jrPathAnalyzer = LocalSessionFactoryBeanHelper" +
        ".createPathAnalyzer(mappingDirectoryLocations, " + classLoaderExpr + ");" +
        "  jrPathFilter = LocalSessionFactoryBeanHelper" +
        ".createDuplicateResourceFilter(jrPathAnalyzer.isFailed(), " + classLoaderExpr + ");" +
        "}" +
        "if (jrPathFilter != null) {" +
        "  LocalSessionFactoryBeanHelper.push(jrPathFilter);" +
        "  jrMappingDirectoryLocations = mappingDirectoryLocations;" +
        "  List r = jrPathAnalyzer.getSortedResources();" +
        "  mappingDirectoryLocations = r.toArray(new Resource[r.size()]);" +
        "}");
    // Passing true makes this a finally block, so the filter is popped and the original array
    // restored even when the body throws. Nulling the fields lets the next run start fresh.
    method.insertAfter("MonitoredResourceManager.endConf();" +
        "if (jrPathFilter != null) {" +
        "  jrPathFilter.clear();" +
        "  LocalSessionFactoryBeanHelper.pop();" +
        "  mappingDirectoryLocations = jrMappingDirectoryLocations;" +
        "  jrMappingDirectoryLocations = null;" +
        "  jrPathFilter = null;" +
        "  jrPathAnalyzer = null;" +
        "}", true);

    // wrap the session factory when it is wrappable
    method.insertAfter("if (sessionFactory instanceof JrWrappableSessionFactory) {" +
        "  sessionFactory = (SessionFactory) ((JrWrappableSessionFactory) sessionFactory).wrap($0);" +
        "}");

    method.instrument(new ExprEditor() {

      // Post-increment counters: on the first read of each field the counter is 0, so the read is
      // replaced; later reads see 1 or more and stay untouched.
      int resources = 0, locations = 0;

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Around each addDirectory call, the filter's root is set to the call's first argument,
        // with a flag saying whether the resource is a rebel resource. The root is reset after the
        // original call returns.
        if ("addDirectory".equals(m.getMethodName())) {
          m.replace("if (jrPathFilter != null) {" +
              "  jrPathFilter.setRoot($1, jrPathAnalyzer.isRebelResource((JrResource) resource));" +
              "}" +
              "$_ = $proceed($$);" +
              "if (jrPathFilter != null) {" +
              "  jrPathFilter.setRoot(null, true);" +
              "}");
        }
        else if ("scanPackages".equals(m.getMethodName())) {
          // The scan runs inside a JrScannerContext scope. The collection returned on exit, when
          // non-null, becomes jrWatcher even if the scan throws.
          m.replace("JrScannerContext.enter();" +
              "try {" +
              "  $_ = $proceed($$);" +
              "}" +
              "finally {" +
              "  Collection p = JrScannerContext.exit();" +
              "  if (p != null) {" +
              "    jrWatcher = WatcherUtil.makeWatcher(p);" +
              "  }" +
              "}");
        }
      }

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Matching by name suffix catches the builder construction. The new instance is still
        // returned to the original code and also kept in __builder.
        if (e.getClassName().endsWith("LocalSessionFactoryBuilder")) {
          e.replace("$_ = __builder = $proceed($$);");
        }
      }

      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        // The first read of mappingResources registers all resources on __builder and hands null
        // to the original code in place of the field value; mappingLocations is handled the same
        // way below.
        if ("mappingResources".equals(f.getFieldName()) && resources++ == 0) {
          f.replace("jrRegisterMappingResources(__builder);$_ = null;");
        }
        else if ("mappingLocations".equals(f.getFieldName()) && locations++ == 0) {
          f.replace("jrRegisterMappingLocations(__builder);$_ = null;");
        }
      }
    });
  }

  /**
   * The cached result is keyed on whether these classes can be found, mirroring
   * hasMissingDependencies.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {
        "org.hibernate.SessionFactory",
        "org.hibernate.boot.MetadataSources",
        "org.springframework.core.JrScannerContext"
    });
  }
}
