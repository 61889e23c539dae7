/*
 * Patches a Spring session factory bean so its Hibernate setup can be monitored and rebuilt.
 * implementBuilder adds a __buildTarget method that reruns afterPropertiesSet and returns
 * sessionFactory. It also adds a watcher field with a getter. processAfterPropertiesSet wraps that
 * initializer in a beginConf/endConf scope and, when mapping directories are set, swaps in sorted
 * resources guarded by a path filter. It then wraps the built factory through HibernateWrapper and
 * edits the addDirectory and scanPackages calls inside the method. registerConfiguration makes
 * each configuration or mapping setter register its resources before the original setter body
 * runs.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.springframework.core.JrScannerContext;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory;

public class LocalSessionFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source below use simple names such as Resource, List,
    // Watcher, ClassPathResource, HibernateWrapper and LocalSessionFactoryBeanHelper.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.hibernate");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate5");
    cp.importPackage("org.zeroturnaround.javarebel.watcher");
    cp.importPackage("org.zeroturnaround.javarebel.spring");

    // 1: setup builder
    implementBuilder(cp, ctClass);

    // 2. process afterPropertiesSet()
    processAfterPropertiesSet(ctClass);

    // 3. register configuration
    registerConfiguration(cp, ctClass);

  }

  private void implementBuilder(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ReloadingProxyFactory.Builder.class.getName()));
    // Rebuilding goes through the patched afterPropertiesSet, so the monitoring, filtering and
    // wrapping below are applied again on every build.
    ctClass.addMethod(CtMethod.make(
        "public Object __buildTarget() {" +
            "  afterPropertiesSet();" +
            "  return sessionFactory;" +
            "}", ctClass));

    ctClass.addInterface(cp.get(WatchableBuilder.class.getName()));
    // Stays null until a scanPackages call inside afterPropertiesSet returns non-null roots.
    ctClass.addField(CtField.make("private Watcher watcher;", ctClass));
    ctClass.addMethod(CtMethod.make("public Watcher getWatcher() {" +
        "  return watcher;" +
        "}", ctClass));
  }

  private void processAfterPropertiesSet(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod m = ctClass.getDeclaredMethod("afterPropertiesSet");
    ctClass.addField(CtField.make("private LocalSessionFactoryBeanHelper$PathFilter pathFilter;" , ctClass));
    ctClass.addField(CtField.make("private LocalSessionFactoryBeanHelper$PathAnalyzer pathAnalyzer;" , ctClass));
    ctClass.addField(CtField.make("private Resource[] jrMappingDirectoryLocations;" , ctClass));
    // The original mappingDirectoryLocations are parked in jrMappingDirectoryLocations, and the
    // analyzer's sorted resources are used during the build; the filter is pushed so helper code
    // can reach it while the build runs.
    m.insertBefore(MonitoredResourceManager.class.getName() + ".beginConf($0);" +
      "if (this.mappingDirectoryLocations != null) {" +
        "  pathAnalyzer = LocalSessionFactoryBeanHelper.createPathAnalyzer(this.mappingDirectoryLocations, this.resourcePatternResolver.getClassLoader());" +
        "  pathFilter = LocalSessionFactoryBeanHelper.createDuplicateResourceFilter(pathAnalyzer.isFailed(), this.resourcePatternResolver.getClassLoader());" +
      "}" +
      
      "if (pathFilter != null) {" +
      "  LocalSessionFactoryBeanHelper.push(pathFilter);" +
      "  List resourceList = pathAnalyzer.getSortedResources();" +
      "  this.jrMappingDirectoryLocations = this.mappingDirectoryLocations;" +
      "  this.mappingDirectoryLocations = " +
      "      resourceList.toArray(new org.springframework.core.io.Resource[resourceList.size()]);" +
      "}");
    // The true flag makes this run on both normal and exceptional exit, so the filter is always
    // popped and the original locations restored; nulling the fields makes the next call start
    // from scratch.
    m.insertAfter(MonitoredResourceManager.class.getName() + ".endConf();" +
        "if (pathFilter != null) {" +
        "  pathFilter.clear();" +
        "  LocalSessionFactoryBeanHelper.pop();" +
        "  this.mappingDirectoryLocations = this.jrMappingDirectoryLocations;" +
        "  this.jrMappingDirectoryLocations = null;" +
        "  pathAnalyzer = null;" +
        "  pathFilter = null;" +
        "}", true);

    // Without the finally flag this runs only on a normal return, replacing sessionFactory with
    // whatever HibernateWrapper.wrap returns.
    m.insertAfter("sessionFactory = (SessionFactory) HibernateWrapper.wrap($0, sessionFactory);");

    // Rewrites call sites inside afterPropertiesSet only; other methods are left untouched.
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("addDirectory")) {
          // Marks the directory root, with a flag saying whether the enclosing local variable
          // resource is a rebel resource, then resets it to (null, true) after the call; this
          // relies on a local named resource being in scope as a JrResource.
          m.replace("if (pathFilter != null) {" +
                    "  pathFilter.setRoot($1, pathAnalyzer.isRebelResource((JrResource)resource));" +
                    "}" +
                    "$_ = $proceed($$);" + 
                    "if (pathFilter != null) {"+
                    "  pathFilter.setRoot(null, true);"+
                    "}");
        } else if ("scanPackages".equals(m.getMethodName())) {
          // The finally makes exit run even if scanning throws; a non-null roots collection from
          // exit replaces watcher.
          m.replace("" +
              JrScannerContext.class.getName() + ".enter();" +
              "try {" +
              "  $_ = $proceed($$);" +
              "}" +
              "finally {" +
              "  Collection roots = " + JrScannerContext.class.getName() + ".exit();" +
              "  if (roots != null) {" +
              "    watcher = " + WatcherUtil.class.getName() + ".makeWatcher(roots);" +
              "  }" +
              "}");
        }
      }
    });
  }
  
  protected void registerConfiguration(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Null resources are skipped, and an IOException from getURL is swallowed, so a resource
    // without a URL never makes the setter fail.
    ctClass.addMethod(CtMethod.make(
        "private void __registerConf(Resource r) {" +
        "  if (r == null) return;" +
        "  try {" +
        "    " + MonitoredResourceManager.class.getName() + ".registerConf(r.getURL(), $0);" +
        "  }" +
        "  catch (IOException ignore) {}" +
        "}", ctClass));

    ctClass.getDeclaredMethod("setConfigLocation").insertBefore(
        "__registerConf($1);");
    // Each array element is registered before the original setter body runs; null elements are
    // skipped by __registerConf.
    ctClass.getDeclaredMethod("setConfigLocations").insertBefore(
        "for (int i = 0; i < $1.length; i++) {" +
        "  __registerConf($1[i]);" +
        "}");
    ctClass.getDeclaredMethod("setMappingLocations").insertBefore(
        "for (int i = 0; i < $1.length; i++) {" +
        "  __registerConf($1[i]);" +
        "}");
    ctClass.getDeclaredMethod("setCacheableMappingLocations").insertBefore(
        "for (int i = 0; i < $1.length; i++) {" +
        "  __registerConf($1[i]);" +
        "}");
    ctClass.getDeclaredMethod("setMappingJarLocations").insertBefore(
        "for (int i = 0; i < $1.length; i++) {" +
        "  __registerConf($1[i]);" +
        "}");
    // Names are trimmed and resolved as classpath resources, for example " a.hbm.xml " becomes
    // ClassPathResource("a.hbm.xml"); a null array or null names are skipped.
    ctClass.getDeclaredMethod("setMappingResources").insertBefore(
        "if ($1 != null) {" +
        "  for (int i = 0; i < $1.length; i++) {" +
        "    if ($1[i] != null) {" +
        "      __registerConf(new ClassPathResource($1[i].trim()));" +
        "    }" +
        "  }" +
        "}");
  }

  
  
}
