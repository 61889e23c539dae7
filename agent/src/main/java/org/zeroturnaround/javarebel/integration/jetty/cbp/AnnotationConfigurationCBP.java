/*
 * Rewrites Jetty's annotation configuration class with Javassist so that a web app can be
 * reconfigured in place while JettyReloader reports a reload. process imports the packages that
 * the injected source names by short name and adds a static logger. It then applies four groups of
 * edits in order: stop decorators, handlers and container-path parsing from being registered again
 * on reload; reuse or rerun annotation parsing; add the JrConfiguration interface and a
 * reconfigure method; and give the reloader the scanned URLs plus the rebel.xml class path
 * directories. Each group probes for declared methods, fields or classes to pick the variant that
 * fits the Jetty classes found.
 */
package org.zeroturnaround.javarebel.integration.jetty.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.jetty.JettyReloader;
import org.zeroturnaround.javarebel.integration.jetty.JrConfiguration;
import org.zeroturnaround.javarebel.integration.jetty.JrParserTask;
import org.zeroturnaround.javarebel.integration.jetty.JrWebAppContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jetty.JettyResource;

public class AnnotationConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Context attribute that holds the list of ContainerInitializers in the variant without
   * _sciHolders; configure reads it on first start and overwrites it with the reloader's list on
   * reload.
   */
  private static final String CONTAINER_INITIALIZERS = "org.eclipse.jetty.containerInitializers";

  /**
   * Attribute holding the initializer starter; reconfigure starts it, and
   * createServletContainerInitializerAnnotationHandlers is made to see null for it during reload.
   */
  private static final String CONTAINER_INITIALIZER_STARTER = "org.eclipse.jetty.containerInitializerStarter";

  /**
   * The importPackage calls must come before any CtField or CtMethod compilation, because every
   * injected snippet uses short names such as JettyReloader, AnnotationConfiguration$ParserTask or
   * RebelSource.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.eclipse.jetty.annotations");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.jetty");
    cp.importPackage(JrParserTask.class.getName());

    // Added before the other steps because the _jrScan method and the rescan block in
    // scanForAnnotations are compiled against jrLogger.
    ctClass.addField(CtField.make("private static Logger jrLogger = LoggerFactory.getLogger(\"Jetty\");", ctClass));

    disableRescanningOfStaticComponents(ctClass);
    implementAddingAnnotations(cp, ctClass);
    implementJrConfiguration(cp, ctClass);
    implementClasspathIntegration(cp, ctClass);
  }

  /**
   * A declared postConfigure selects the 8.1-and-later patch; the _parserTasks probe matters only
   * on that path, where it decides whether the task-based rescan is added.
   */
  private void implementAddingAnnotations(final ClassPool cp, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    final boolean hasPostConfigureMethod = JavassistUtil.hasDeclaredMethod(ctClass, "postConfigure");
    final boolean hasParserTasks = JavassistUtil.hasDeclaredField(ctClass, "_parserTasks");
    if (hasPostConfigureMethod) {
      patchJetty81AndLater(ctClass, hasParserTasks);
    } else {
      // jetty 8.0
      patchJetty80(cp, ctClass);
    }
  }

  /**
   * Keeps one AnnotationParser per WebAppContext in a static map, so the configure run during a
   * reload reuses the parser made on first start instead of creating a new one.
   */
  private void patchJetty80(final ClassPool cp, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("private static Map contextParsers = new HashMap();", ctClass));
    CtMethod m = ctClass.getDeclaredMethod("configure");
    // createAnnotationParser is called inside configure with no context argument of its own, so
    // the context is kept in a local for use as the map key.
    m.addLocalVariable("_context", cp.get("org.eclipse.jetty.webapp.WebAppContext"));
    // Inserted at method entry, so _context is set before the replaced createAnnotationParser call
    // site runs.
    m.insertBefore("_context = $1;");
    m.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("createAnnotationParser")) {
          // Example: the first configure for context C finds no entry, proceeds to create parser P
          // and stores C to P; a later configure for C gets P from the map and skips creation.
          m.replace("$_ = (org.eclipse.jetty.annotations.AnnotationParser)contextParsers.get(_context);" +
              "if ($_ == null) { " +
              " $_ = $proceed($$);" +
              " contextParsers.put(_context, $_);" +
              "}");
        }
      }
    });
    ctClass.getDeclaredMethod("configure").instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        // Forced false on reload so configure treats metadata as incomplete and scans annotations
        // again.
        if (m.getMethodName().equals("isMetaDataComplete")) {
          m.replace("if (JettyReloader.isReloading()) { " +
              " $_ = false;" +
              "} else { " +
              " $_ = $proceed($$);" +
              "}");
        } else if (m.getMethodName().equals("registerAnnotationHandler")) {
          // Handlers registered on first start are still in place, so registering them again on
          // reload is skipped.
          m.replace(
              "if (!JettyReloader.isReloading()) { " +
              " $_ = $proceed($$);" +
              "}");
        }
      }
    });
  }

  /**
   * Adjusts postConfigure and configure for reload and, when _parserTasks exists, makes
   * scanForAnnotations rerun the stored parser tasks instead of doing a full scan.
   */
  private void patchJetty81AndLater(final CtClass ctClass, final boolean hasParserTasks) throws CannotCompileException, NotFoundException {
    // don't redeploy annotation handlers, configure() will redeploy them
    ctClass.getDeclaredMethod("postConfigure").instrument(new ExprEditor() {

      // Any read of the handler field inside postConfigure gets a new empty ArrayList, so
      // postConfigure finds no discoverable handlers to act on.
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader() && f.getFieldName().equals("_discoverableAnnotationHandlers")) {
          f.replace("$_ = new java.util.ArrayList();");
        }
      }
    });

    // mark as complete during reloading
    ctClass.getDeclaredMethod("configure").instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        // The opposite of the 8.0 patch: metadata counts as complete during reload, so configure
        // skips its own discovery.
        if (m.getMethodName().equals("isMetaDataComplete")) {
          m.replace("if (JettyReloader.isReloading()) { " +
              " $_ = true;" +
              "} else { " +
              " $_ = $proceed($$);" +
              "}");
        }
      }
    });

    // Runs one parser task and logs and swallows any exception, so a failing task does not stop
    // the loop that runs the remaining tasks.
    if (hasParserTasks) {
      // on reload, run all parser tasks directly and skip the rest of the scan
      ctClass.addMethod(CtNewMethod.make(
          "public void _jrScan(org.eclipse.jetty.annotations.AnnotationConfiguration$ParserTask p) {" +
          "    try { " +
          "      p.call();" +
          "    } catch(Exception e) {" +
          "      jrLogger.error(\"Error in jetty rescan: \", e); " +
          "    }" +
          "}", ctClass));
      // The count field lives in this editor instance and persists across edit calls, so only the
      // first nanoTime call site in scanForAnnotations, in bytecode order, is rewritten.
      ctClass.getDeclaredMethod("scanForAnnotations").instrument(new ExprEditor() {
        int count = 0;

        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("nanoTime")) {
            count++;
            if (count == 1) { // need to replace the first system.nanoTime method call
              // The original nanoTime result is kept. During reload, the code copies _parserTasks
              // into a new ArrayList, so changes to the field during a task don't disturb the
              // iteration, runs each task through _jrScan, and stops the stopwatch in finally. It
              // then logs the elapsed ms and returns from scanForAnnotations, skipping the normal
              // scan. Example: with nanoTime calls at start and end, the second one has count 2
              // and is left unchanged.
              m.replace("$_ = $proceed($$);" +
                  "if (JettyReloader.isReloading()) { \n" +
                  "  long time = System.currentTimeMillis(); \n" +
                  "  jrLogger.info(\"Starting jetty rescan.\"); \n" +
                  "  StopWatch sw = jrLogger.createStopWatch(\"Jetty#AnnotationReScan\"); \n" +
                  "  try {  \n" +
                  "    Iterator it = new ArrayList(_parserTasks).iterator(); \n" +
                  "    while (it.hasNext()) { \n" +
                  "      org.eclipse.jetty.annotations.AnnotationConfiguration$ParserTask p = (org.eclipse.jetty.annotations.AnnotationConfiguration$ParserTask)it.next(); \n" +
                  "      _jrScan(p); \n" +
                  "    } \n" +
                  "  } finally { \n" +
                  "    sw.stop(); \n" +
                  "  } \n" +
                  "  jrLogger.info(\"Rescan completed in \" + (System.currentTimeMillis() - time) + \" ms\"); \n" +
                  "  return;\n" +
                  "} ");
            }
          }
        }
      });
    }
  }

  /**
   * _parserTasks marks the task-based scanning model; without it, parse calls inside
   * parseWebInfClasses and parseWebInfLib are edited directly.
   */
  private void implementClasspathIntegration(ClassPool cp, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (JavassistUtil.hasDeclaredField(ctClass, "_parserTasks")) {
      // Jetty 9.1
      implementClasspathIntegrationJetty91(cp, ctClass);
    } else {
      // Jetty < 9.1
      implementClasspathIntegrationJetty8(cp, ctClass);
    }
  }

  /**
   * In parseWebInfClasses, each parse call first registers the resource URL with the reloader and
   * parses every rebel.xml directory mapped to that URL, then runs the original parse. In
   * parseWebInfLib, jar URLs are registered after getFragmentFromJar. Before each parse there, the
   * rebel directories are parsed, and the original jar parse is skipped during reload.
   */
  private void implementClasspathIntegrationJetty8(ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    String parseMethodName;
    // Probes the parser class itself, not ctClass, because the parser's method name decides which
    // call sites are edited and what the injected code calls on $0.
    if (JavassistUtil.hasDeclaredMethod(cp.get("org.eclipse.jetty.annotations.AnnotationParser"), "parseDir")) {
      // use "parseDir" where the parser has it
      parseMethodName = "parseDir";
    } else {
      parseMethodName = "parse";
    }

    // Work happens only when context is a JrWebAppContext; rebel directories are parsed on the
    // same parser ($0) with the same second argument, before the original call proceeds.
    ctClass.getDeclaredMethod("parseWebInfClasses").instrument(new JavassistUtil.MethodCallReplaceEditor(
        parseMethodName,
        "{ " +
        "  if (context instanceof " + JrWebAppContext.class.getName() + ") {" +
        "    ((" + JrWebAppContext.class.getName() + ")context).getReloader().registerUrl($1.getURL());" +
        "    RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($1.getURL());" +
        "    if (rebelSources != null) {" +
        "      for (int i = 0; i < rebelSources.length; i++) {" +
        "        $0." + parseMethodName + "(new org.eclipse.jetty.util.resource.FileResource(rebelSources[i].getDir().toURI().toURL()), $2);" +
        "      }" +
        "    }" +
        "  }" +
        "  $_ = $proceed($$);" +
        "}"));

    // A non-null fragment always registers the jar URL; a null one registers it only when
    // isMetaDataComplete(null) returns false.
    ctClass.getDeclaredMethod("parseWebInfLib").instrument(new JavassistUtil.MethodCallReplaceEditor(
        "getFragmentFromJar",
        "{" +
        "  $_ = $proceed($$);" +
        "  boolean enabled = ($_ != null) || !isMetaDataComplete($_);" + 
        "  if (enabled && context instanceof " + JrWebAppContext.class.getName() + ") {" +
        "    ((" + JrWebAppContext.class.getName() + ")context).getReloader().registerUrl($1.getURL());" +
        "  }" +
        "}"));

    // Rebel directories are parsed even during reload; only the original parse of the jar resource
    // is skipped then. This edit matches the name parse even when parseMethodName is parseDir.
    ctClass.getDeclaredMethod("parseWebInfLib").instrument(new JavassistUtil.MethodCallReplaceEditor(
        "parse",
        "{ " +
        "  if (context instanceof " + JrWebAppContext.class.getName() + ") {" +
        "    RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($1.toURL());" +
        "    if (rebelSources != null) {" +
        "      for (int i = 0; i < rebelSources.length; i++) {" +
        "        $0." + parseMethodName + "(new org.eclipse.jetty.util.resource.FileResource(rebelSources[i].getDir().toURI().toURL()), $2);" +
        "      }" +
        "    }" +
        "  }" +
        "  if (!" + JettyReloader.class.getName() + ".isReloading()) {" +
        "    $_ = $proceed($$);" +
        "  }" +
        "}"));
  }

  /**
   * Adds createRebelTasks and hooks each add call in parseWebInfClasses and parseWebInfLib. When
   * the list is _parserTasks, the task's resource URL is registered and the rebel tasks are
   * attached through JrParserTask, which requires the task object to be castable to that
   * interface.
   */
  private void implementClasspathIntegrationJetty91(ClassPool cp, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Appended right after the task constructor in createRebelTasks; it stays empty when the
    // TimeStatistic class is absent, and even when present it sets a statistic only with debug
    // logging on.
    String stats = JavassistUtil.hasClass(cp, "org.eclipse.jetty.annotations.AnnotationConfiguration$TimeStatistic")
      ? "if (LOG.isDebugEnabled()) { task.setStatistic(new AnnotationConfiguration$TimeStatistic(this)); }"
      : "";
    // Picks the constructor arity: with a _resolver field the new task also gets src._resolver,
    // otherwise four arguments are passed.
    boolean taskHasResolver = JavassistUtil.hasDeclaredField(cp.get("org.eclipse.jetty.annotations.AnnotationConfiguration$ParserTask"), "_resolver");

    // add rebel parsers for each class path
    ctClass.addMethod(CtMethod.make(
        "private List createRebelTasks(AnnotationConfiguration$ParserTask src) { " +
        "  List tasks = new ArrayList();" +
        "  RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(" +
        "    ((" + JettyResource.class.getName() + ") src._resource).getURL());" +
        "  if (rebelSources != null) { " +
        "    for (int i = 0; i < rebelSources.length; i++) {" +
        "      AnnotationConfiguration$ParserTask task = new AnnotationConfiguration$ParserTask(" +
        "          this, src._parser, src._handlers, " +
        "          org.eclipse.jetty.util.resource.Resource#newResource(rebelSources[i].getDir())" + (taskHasResolver ? ", src._resolver);" : ");") + stats +
        "      tasks.add(task);" +
        "    }" +
        "  }" +
        "  return tasks;" +
        "}", ctClass));

    ctClass.getDeclaredMethod("parseWebInfClasses").instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("add")) {
          // The identity check against _parserTasks lets other add calls pass through unchanged;
          // the original add always proceeds after the hook.
          m.replace(
              "if ($0 == _parserTasks && context instanceof JrWebAppContext) {" +
              "  AnnotationConfiguration$ParserTask src = (AnnotationConfiguration$ParserTask) $1;" +
              "  ((JrWebAppContext) context).getReloader().registerUrl((" + 
              "((" + JettyResource.class.getName() + ") src._resource).getURL()));" +
              "  ((JrParserTask) src).setRebelParserTasks(createRebelTasks(src));" +
              "}" +
              "$_ = $proceed($$);"
              );
        }
      }
    });

    ctClass.getDeclaredMethod("parseWebInfLib").instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("add")) {
          // Unlike the classes hook, this also records on the task whether a reload is in progress
          // when the jar task is added.
          m.replace(
              "if ($0 == _parserTasks && context instanceof JrWebAppContext) {" +
              "  AnnotationConfiguration$ParserTask src = (AnnotationConfiguration$ParserTask) $1;" +
              "  ((JrWebAppContext) context).getReloader().registerUrl((" + 
              "((" + JettyResource.class.getName() + ") src._resource).getURL()));" +
              "  JrParserTask jrSrc = (JrParserTask) src; " +
              "  jrSrc.setRebelParserTasks(createRebelTasks(src));" +
              "  jrSrc.setSkipOriginalResource(JettyReloader.isReloading());" +
              "}" +
              "$_ = $proceed($$);"
              );
        }
      }
    });
  }

  /**
   * Adds JrConfiguration and a reconfigure(WebAppContext) method, and teaches configure to record
   * Rebel initializers on first start and restore them on reload. Initializers are kept either as
   * _sciHolders or in the CONTAINER_INITIALIZERS attribute, and each model gets its own pair of
   * edits.
   */
  private void implementJrConfiguration(ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrConfiguration.class.getName()));

    // the initializer handler method name differs between versions
    String sciInitMethod;
    if (JavassistUtil.hasDeclaredMethod(ctClass, "createServletContainerInitializerAnnotationHandlers")) {
      sciInitMethod = "createServletContainerInitializerAnnotationHandlers";
    } else {
      sciInitMethod = "registerServletContainerInitializerAnnotationHandlers";
    }

    // Holder model: on first configure, holders whose instance is a
    // RebelServletContainerInitializer are registered with the reloader by instance class; on
    // reload, _sciHolders is replaced by the reloader's holders.
    if (JavassistUtil.hasDeclaredField(ctClass, "_sciHolders")) {
      // initializers kept as ServletContainerInitializerHolders
      ctClass.getDeclaredMethod(sciInitMethod).instrument(new ExprEditor() {

        // Looks up a stored holder by the initializer instance's class, so the handler built on
        // reload wraps the holder from first start; if none is stored, the original constructor
        // runs.
        public void edit(NewExpr e) throws CannotCompileException {
          if (e.getClassName().contains("ContainerInitializerAnnotationHandler")) {
            e.replace(
                "{ " +
                "  if (context instanceof " + JrWebAppContext.class.getName() + ") { " +
                "    Object holder = ((" + JrWebAppContext.class.getName() + ") context).getReloader().getHolder($1.getInstance().getClass()); " +
                "    if (holder != null) { " +
                "      $_ = new " + e.getClassName() + "((org.eclipse.jetty.servlet.ServletContainerInitializerHolder) holder, $2); " +
                "    } else { " +
                "      $_ = $proceed($$); " +
                "    }" +
                "  } else { " +
                "    $_ = $proceed($$); " +
                "  }" +
                "}"
            );
          }
        }
      });

      // $proceed runs first so _sciHolders is filled before it is scanned or replaced.
      ctClass.getDeclaredMethod("configure").instrument(new JavassistUtil.MethodCallReplaceEditor(
          sciInitMethod,
          "{" +
          "  $_ = $proceed($$); " +
          "  if (" + JettyReloader.class.getName() + ".isReloading() ) {  " +
          "    _sciHolders.clear(); " +
          "    _sciHolders.addAll(((" + JrWebAppContext.class.getName() + ") context).getReloader().getHolders());" +
          "  } else { " +
          "    for (Iterator it = _sciHolders.iterator(); it.hasNext();) { " +
          "      org.eclipse.jetty.servlet.ServletContainerInitializerHolder holder = " +
          "         (org.eclipse.jetty.servlet.ServletContainerInitializerHolder) it.next(); " +
          "      if (holder.getInstance() instanceof RebelServletContainerInitializer && context instanceof " + JrWebAppContext.class.getName() + ") { " +
          "        ((" + JrWebAppContext.class.getName() + ") context).getReloader().registerHolder(holder.getInstance().getClass(), holder); " +
          "      } " +
          "    } " +
          "  } " +
          "}"));
    } else {
      // initializers kept as ContainerInitializers in a context attribute
      ctClass.getDeclaredMethod(sciInitMethod).instrument(new ExprEditor() {

        public void edit(NewExpr e) throws CannotCompileException {
          if (e.getClassName().indexOf("ContainerInitializerAnnotationHandler") != -1) {
            // Same lookup as the holder model, keyed on the ContainerInitializer target's class.
            e.replace(
                "{" +
                "  if (context instanceof " + JrWebAppContext.class.getName() + ") {" +
                "    Object initializer = ((" + JrWebAppContext.class.getName() + ")context).getReloader().getInitializer($1.getTarget().getClass());" +
                "    if (initializer != null) {" +
                "      $_ = new " + e.getClassName() + "((org.eclipse.jetty.plus.annotation.ContainerInitializer)initializer, $2);" +
                "    } else {" +
                "      $_ = $proceed($$);" +
                "    }" +
                "  } else {" +
                "    $_ = $proceed($$);" +
                "  }" +
                "}");
          }
        }
      });

      // On reload the attribute is overwritten with the reloader's initializers; otherwise each
      // initializer whose target is a RebelServletContainerInitializer is registered by target
      // class, and a null or empty list registers nothing.
      ctClass.getDeclaredMethod("configure").instrument(new JavassistUtil.MethodCallReplaceEditor(
          sciInitMethod,
          "{" +
          "  $_ = $proceed($$); " +
          "  if (" + JettyReloader.class.getName() + ".isReloading() ) {" +
          "    context.setAttribute(\"" + CONTAINER_INITIALIZERS + "\",  ((" + JrWebAppContext.class.getName() + ")context).getReloader().getInitializers());" +
          "  } else {" +
          "    List initializers = (List) context.getAttribute(\"" + CONTAINER_INITIALIZERS + "\");" +
          "    if (initializers != null && !initializers.isEmpty()) { " +
          "      for (int i = 0; i < initializers.size(); i++) {" +
          "        Object initializer = initializers.get(i);" +
          "        if (((org.eclipse.jetty.plus.annotation.ContainerInitializer)initializer).getTarget() instanceof RebelServletContainerInitializer " +
          "            && context instanceof " + JrWebAppContext.class.getName() + ") { " +
          "          ((" + JrWebAppContext.class.getName() + ")context).getReloader().registerInitializer(((org.eclipse.jetty.plus.annotation.ContainerInitializer)initializer).getTarget().getClass(), initializers.get(i)); " +
          "        }" +
          "      }" +
          "    }" +
          "  }" +
          "}"));
    }

    // Picks one reconfigure body, first match wins: start each holder, start the starter attribute
    // if set, run a new listener's doStart, call contextInitialized(null) on a listener, or just
    // call configure. Each variant calls configure(context) first.
    if (JavassistUtil.hasDeclaredField(ctClass, "_sciHolders")) {
      // start the servlet container initializer holders
      ctClass.addMethod(CtMethod.make(
          "public void reconfigure(org.eclipse.jetty.webapp.WebAppContext context) { " + 
          "  configure(context); " + 
          "  for (Iterator it = _sciHolders.iterator(); it.hasNext(); ) { " +
          "    ((org.eclipse.jetty.servlet.ServletContainerInitializerHolder) it.next()).doStart(); " +
          "  }" +
          "}", ctClass));
    } else if (JavassistUtil.hasClass(cp, "org.eclipse.jetty.annotations.ServletContainerInitializersStarter")) {
      // start the servlet container initializers through the starter attribute
      ctClass.addMethod(CtMethod.make(
          "public void reconfigure(org.eclipse.jetty.webapp.WebAppContext context) { " + 
          "  configure(context); " + 
          "  if (context.getAttribute(\"" + CONTAINER_INITIALIZER_STARTER + "\") != null) { " +
          "    ((org.eclipse.jetty.annotations.ServletContainerInitializersStarter)context.getAttribute(\"" + CONTAINER_INITIALIZER_STARTER + "\")).doStart(); " +
          "  }" + 
          "}", ctClass));
    } else if (JavassistUtil.hasDeclaredMethod(cp.getOrNull("org.eclipse.jetty.annotations.ServletContainerInitializerListener"), "doStart")) {
      ctClass.addMethod(CtMethod.make(
          "public void reconfigure(org.eclipse.jetty.webapp.WebAppContext context) { " +
          "  configure(context); " + 
          "  org.eclipse.jetty.annotations.ServletContainerInitializerListener listener = new org.eclipse.jetty.annotations.ServletContainerInitializerListener(); " +
          "  listener.setWebAppContext(context);" +
          "  listener.doStart();" + // publish initializers to servlet context
          "}", ctClass));
    } else if (JavassistUtil.hasClass(cp, "org.eclipse.jetty.annotations.ServletContainerInitializerListener")) {
      // listener without doStart hook
      ctClass.addMethod(CtMethod.make(
          "public void reconfigure(org.eclipse.jetty.webapp.WebAppContext context) { " +
          "  configure(context); " + 
          "  org.eclipse.jetty.annotations.ServletContainerInitializerListener listener = new org.eclipse.jetty.annotations.ServletContainerInitializerListener(); " +
          "  listener.setWebAppContext(context);" +
          "  listener.contextInitialized(null);" + // don't have doStart hook, use contextInitialized
          "}", ctClass));
    } else {
      ctClass.addMethod(CtMethod.make(
          "public void reconfigure(org.eclipse.jetty.webapp.WebAppContext context) { " +
          "  configure(context); " +
          "}", ctClass));
    }
  }

  /**
   * On reload, hides the listener and starter attributes from the initializer handler method and
   * skips its addBean, so no second listener or starter is added. Decorators and annotation
   * handlers in configure and scanForAnnotations are skipped, and the container path is not parsed
   * again.
   */
  private void disableRescanningOfStaticComponents(CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "createServletContainerInitializerAnnotationHandlers")) {
      // on reload, ignore the existing initializer listener/starter and don't add it again as a bean
      ctClass.getDeclaredMethod("createServletContainerInitializerAnnotationHandlers").instrument(new JavassistUtil.MethodCallReplaceEditor(
          "getAttribute",
          "{" +
          "  if (" + JettyReloader.class.getName() + ".isReloading() " +
          "      && ($1 == \"org.eclipse.jetty.containerInitializerListener\" || $1 == \"" + CONTAINER_INITIALIZER_STARTER + "\")) {" +
          "    $_ = null;" +
          "  } else {" +
          "    $_ = $proceed($$);" +
          "  }" +
          "}"));

      ctClass.getDeclaredMethod("createServletContainerInitializerAnnotationHandlers").instrument(new JavassistUtil.MethodCallReplaceEditor(
          "addBean",
          "{" +
          "  if (!" + JettyReloader.class.getName() + ".isReloading()) {" +
          "    $_ = $proceed($$);" +
          "  }" +
          "}"));
    }

    // Shared snippet: the call proceeds only when no reload is in progress.
    String disableOnReload = "if (!" + JettyReloader.class.getName() + ".isReloading() ) { " + 
        " $_ = $proceed($$); }";

    ctClass.getDeclaredMethod("configure").instrument(new JavassistUtil.MethodCallReplaceEditor("addDecorator",
        disableOnReload));

    ctClass.getDeclaredMethod("configure").instrument(new JavassistUtil.MethodCallReplaceEditor("registerAnnotationHandler",
        disableOnReload));

    if (JavassistUtil.hasDeclaredMethod(ctClass, "scanForAnnotations")) {
      // Guarded by the probe because scanForAnnotations is declared only in some of the supported
      // Jetty versions.
      ctClass.getDeclaredMethod("scanForAnnotations").instrument(new JavassistUtil.MethodCallReplaceEditor("addDecorator",
          disableOnReload));
      ctClass.getDeclaredMethod("scanForAnnotations").instrument(new JavassistUtil.MethodCallReplaceEditor("registerAnnotationHandler",
          disableOnReload));
    }

    // With _classInheritanceHandler, the reload branch registers that handler and the initializer
    // annotation handlers on the call's second argument instead of parsing the container path.
    if (JavassistUtil.hasDeclaredField(ctClass, "_classInheritanceHandler")) {
      // on reload, register the handlers instead of parsing the container path
      ctClass.getDeclaredMethod("configure").instrument(new JavassistUtil.MethodCallReplaceEditor("parseContainerPath",
          "if (!" + JettyReloader.class.getName() + ".isReloading() ) { " + 
          " $_ = $proceed($$); " +
          "} else { " +
          "  $2.registerHandler(_classInheritanceHandler); " +
          "  $2.registerHandlers(_containerInitializerAnnotationHandlers);" +
          "}"));
    } else {
      ctClass.getDeclaredMethod("configure").instrument(new JavassistUtil.MethodCallReplaceEditor("parseContainerPath", disableOnReload));
    }
  }

  /**
   * Returns NEVER whatever the pool or loader; the rewrite depends on which Jetty members and
   * classes the probes find in cp.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }
}
