/*
 * Patches a Jetty annotation configuration class at load time with Javassist, so a running web app
 * can re-run annotation scanning and container initializer setup when a reload is under way.
 * process first adds the imports and the jrLogger field that later source snippets rely on. It
 * then patches configure, scanForAnnotations, parseWebInfClasses and parseWebInfLib so each
 * reloader-registered directory gets scanned too, and so calls that register decorators, handlers
 * or starters are skipped during a reload. The class is also made to implement JrConfiguration,
 * through the added jrReconfigure and jrPostConfigure methods. Each branch is picked by testing
 * which methods, fields or nested classes the loaded class declares.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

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
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jetty.JettyResource;
import org.zeroturnaround.javarebel.jetty.servlet.JettyReloader;
import org.zeroturnaround.javarebel.jetty.servlet.JrConfiguration;
import org.zeroturnaround.javarebel.jetty.servlet.JrParserTask;
import org.zeroturnaround.javarebel.jetty.servlet.JrWebAppContext;

public class AnnotationConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Context attribute that holds the list of container initializers. The branch without holders
   * reads it on first start and overwrites it with the reloader's list during a reload.
   */
  private static final String CONTAINER_INITIALIZERS = "org.eclipse.jetty.containerInitializers";
  /**
   * Context attribute holding an
   * org.eclipse.jetty.annotations.ServletContainerInitializersStarter. One jrReconfigure variant
   * calls doStart on it when the attribute is set.
   */
  private static final String CONTAINER_INITIALIZER_STARTER = "org.eclipse.jetty.containerInitializerStarter";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // A class without postConfigure is left unchanged, since implementAddingAnnotations and
    // jrPostConfigure both need that method.
    if(!JavassistUtil.hasDeclaredMethod(ctClass, "postConfigure")) {
      LoggerFactory.getLogger("Jetty").info("Skip AnnotationConfigurationCBP: old Jetty");
      return;
    }

    cp.importPackage("java.util");
    cp.importPackage(ctClass.getPackageName());
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.talnolio.javarebel.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.jetty.servlet");
    cp.importPackage("org.zeroturnaround.javarebel.watcher");
    cp.importPackage(JrParserTask.class.getName());

    // A static logger is added to the target class because the injected snippets run inside it and
    // cannot see this processor's fields.
    ctClass.addField(CtField.make("private static Logger jrLogger = LoggerFactory.getLogger(\"Jetty\");", ctClass));

    disableRescanningOfStaticComponents(ctClass);
    implementAddingAnnotations(cp, ctClass);
    implementJrConfiguration(cp, ctClass);
    implementClasspathIntegration(cp, ctClass);
  }

  /**
   * Makes annotation scanning repeatable during a reload. postConfigure stops seeing the
   * discoverable handler list. In the branch without getState, configure treats metadata as
   * complete while reloading. Where parser tasks exist, scanForAnnotations re-runs the collected
   * tasks and returns early.
   */
  private void implementAddingAnnotations(ClassPool cp, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    final boolean hasParserTasks = JavassistUtil.hasDeclaredField(ctClass, "_parserTasks");
    // The presence of getState marks the layout where _parserTasks and _sciHolders live on a state
    // object, not on the configuration itself.
    final boolean jetty12 = JavassistUtil.hasDeclaredMethod(ctClass, "getState");
    // postConfigure() reads an empty list instead of _discoverableAnnotationHandlers
    ctClass.getDeclaredMethod("postConfigure").instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader() && f.getFieldName().equals("_discoverableAnnotationHandlers")) {
          f.replace("$_ = new java.util.ArrayList();");
        }
      }
    });

    // isMetaDataComplete is only patched when getState is absent. When it is present, the call is
    // left as it stands.
    if (!jetty12) {
      // While reloading, metadata is treated as complete
      ctClass.getDeclaredMethod("configure").instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("isMetaDataComplete")) {
            // During a reload the call is not made and the result is forced to true. Otherwise the
            // original call runs with its own arguments.
            m.replace("if (JettyReloader.isReloading()) {  $_ = true;} else {  $_ = $proceed($$);}");
          }
        }
      });
    }

    // Needs either getState or a _parserTasks field. _jrScan casts each task's _resource to
    // JettyResource to log its URL. Its catch block lets one failing task be logged without
    // stopping the tasks after it.
    if (jetty12 || hasParserTasks) {
      // Runs a single parser task again, logging any failure
      ctClass.addMethod(CtNewMethod.make("private void _jrScan(AnnotationConfiguration$ParserTask parserTask) {" 
          + "  try {"
          + "    jrLogger.info(\"Will re-scan {}\", (("+JettyResource.class.getName()+")parserTask._resource).getURL());"
          + "    parserTask.call();"
          + "  } catch(Exception e) {"
          + "    jrLogger.error(\"Error in jetty rescan: \", e);"
          + "  }"
          + "}", ctClass));

      // Only the first nanoTime or now call in scanForAnnotations is changed. After it returns, a
      // reload runs every collected parser task through _jrScan and returns, so the rest of the
      // method is skipped. It iterates over an ArrayList copy of the task list, not the live list.
      ctClass.getDeclaredMethod("scanForAnnotations").instrument(new ExprEditor() {
        // Counts matching calls in the order the editor visits them. It belongs to this editor
        // instance only.
        private int counter = 0;

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Suppose the method calls nanoTime at the start and again at the end. The first call
          // makes counter 1 and gets the reload branch. The second makes counter 2, so it is left
          // unchanged.
          if ((m.getMethodName().equals("nanoTime") || m.getMethodName().equals("now")) && ++counter == 1) {
            m.replace(
                "$_ = $proceed($$);"
                    + "if (JettyReloader.isReloading()) {"
                    + "  long time = System.currentTimeMillis();"
                    + "  jrLogger.info(\"Starting jetty rescan.\");"
                    + "  StopWatch sw = jrLogger.createStopWatch(\"Jetty#AnnotationReScan\");"
                    + "  try {"
                    + "    Iterator it = new ArrayList(" + (jetty12 ? "state." : "") + "_parserTasks).iterator();"
                    + "    while (it.hasNext()) {"
                    + "      _jrScan((AnnotationConfiguration$ParserTask)it.next());"
                    + "    }"
                    + "  } finally {"
                    + "    sw.stop();"
                    + "  }"
                    + "  jrLogger.info(\"Rescan completed in \" + (System.currentTimeMillis() - time) +\" ms\");"
                    + "  return;"
                    + "} ");
          }
        }
      });
    }

  }

  private void implementClasspathIntegration(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Uses the same test as implementAddingAnnotations, getState or _parserTasks. The task-based
    // integration therefore pairs with the task re-scan, and the direct-parse integration pairs
    // with classes that lack both.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getState") || JavassistUtil.hasDeclaredField(ctClass, "_parserTasks")) {
      implementClasspathIntegrationJetty91(cp, ctClass);
    } else {
      implementClasspathIntegrationJetty8(cp, ctClass);
    }
  }

  /**
   * Classpath integration for Jetty versions without parser tasks.
   */
  private void implementClasspathIntegrationJetty8(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    String parseMethodName;
    // The name of the parse call differs between AnnotationParser layouts. It is used both to pick
    // which call to intercept and to call the parser again for each extra directory.
    if (JavassistUtil.hasDeclaredMethod(cp.get("org.eclipse.jetty.annotations.AnnotationParser"), "parseDir")) {
      parseMethodName = "parseDir";
    } else {
      parseMethodName = "parse";
    }

    // Before each parse call in parseWebInfClasses, the resource URL is registered with the
    // reloader. Each non-null RebelSource key in the returned map is then parsed as a FileResource
    // with the same second argument, and only after that does the original parse run.
    // parseWebInfLib is edited twice below: once after getFragmentFromJar and once around parse,
    // where the jar itself is parsed only when not reloading.
    ctClass.getDeclaredMethod("parseWebInfClasses").instrument(new JavassistUtil.MethodCallReplaceEditor(parseMethodName,
        "{"
            + "  if (context instanceof " + JrWebAppContext.class.getName() + ") {"
            + "    Map dwh = ((" + JrWebAppContext.class.getName() + ")context).getReloader().registerUrl($1.getURL());"
            + "    for (Iterator it = dwh.keySet().iterator(); it.hasNext();) {"
            + "      RebelSource rs = (RebelSource) it.next();"
            + "      if (rs != null) {"
            + "        $0." + parseMethodName + "(new org.eclipse.jetty.util.resource.FileResource(rs.getDir().toURI().toURL()), $2);"
            + "      }"
            + "    }"
            + "  }"
            + "  $_ = $proceed($$);"
            + "}"));

    // Registers the URL of each fragment jar that gets scanned
    ctClass.getDeclaredMethod("parseWebInfLib").instrument(new JavassistUtil.MethodCallReplaceEditor("getFragmentFromJar",
        "{"
            + "  $_ = $proceed($$);"
            + "  boolean enabled = ($_ != null) || !isMetaDataComplete($_);"
            + "   if (enabled && context instanceof " + JrWebAppContext.class.getName() + ") {"
            + "    ((" + JrWebAppContext.class.getName() + ")context).getReloader().registerUrl($1.getURL());"
            + "  }"
            + "}"));

    // Parses the rebel directories of each jar; the jar itself is skipped while reloading
    ctClass.getDeclaredMethod("parseWebInfLib").instrument(new JavassistUtil.MethodCallReplaceEditor("parse",
        "{"
            + "  if (context instanceof " + JrWebAppContext.class.getName() + ") {"
            + "    Map dwh = ((" + JrWebAppContext.class.getName() + ")context).getReloader().registerUrl($1.toURL());"
            + "    for (Iterator it = dwh.keySet().iterator(); it.hasNext();) {"
            + "      RebelSource rs = (RebelSource) it.next();"
            + "      if (rs != null) {"
            + "        $0." + parseMethodName + "(new org.eclipse.jetty.util.resource.FileResource(rs.getDir().toURI().toURL()), $2);"
            + "      }"
            + "    }"
            + "  }"
            + "  if (!" + JettyReloader.class.getName() + ".isReloading()) {"
            + "    $_ = $proceed($$);"
            + "  }"
            + "}"));
  }

  /**
   * Classpath integration for Jetty versions that collect parser tasks.
   */
  private void implementClasspathIntegrationJetty91(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    final boolean jetty12 = JavassistUtil.hasDeclaredMethod(ctClass, "getState");
    // A _resourceFactory field decides whether resources for extra directories are made by that
    // factory or by the static Resource.newResource.
    final boolean jetty12ee8 = JavassistUtil.hasDeclaredField(ctClass, "_resourceFactory");
    final boolean hasTimeStatistic = JavassistUtil.hasClass(cp, ctClass.getPackageName() + ".AnnotationConfiguration$TimeStatistic");
    // TimeStatistic counts as static when it has no constructor taking the enclosing class. A
    // non-static inner class constructor takes the outer instance, so in that case "this" is
    // passed.
    final boolean timeStatisticIsStatic = hasTimeStatistic && !JavassistUtil.hasDeclaredConstructor(cp, ctClass.getPackageName() + ".AnnotationConfiguration$TimeStatistic", new String[] { ctClass.getName() });
    final String timeStatisticConstructorParam = timeStatisticIsStatic ? "" : "this";
    // This snippet is empty when TimeStatistic does not exist. When it does, a statistic is
    // attached to each extra task only while LOG has debug enabled.
    final String stats = hasTimeStatistic ? "if (LOG.isDebugEnabled()) { task.setStatistic(new AnnotationConfiguration$TimeStatistic(" + timeStatisticConstructorParam + ")); }" : "";
    // When ParserTask declares _resolver, the source task's resolver is passed as the last
    // constructor argument.
    final boolean taskHasResolver = JavassistUtil.hasDeclaredField(cp.get(ctClass.getPackageName() + ".AnnotationConfiguration$ParserTask"), "_resolver");

    // Adds createRebelTasks, which registers the source task's URL and gets back a map from
    // RebelSource to Watcher. The watcher under the null key goes to the source task's resource.
    // Each non-null key gets a new ParserTask with the source's parser and handlers, its resource
    // watcher is set, and the list is attached to the source through JrParserTask. For example, a
    // URL that maps to two directories yields two extra tasks. The cast means every source task
    // must implement JrParserTask.
    ctClass.addMethod(CtMethod.make(
        "private void createRebelTasks(JrWebAppContext context, AnnotationConfiguration$ParserTask src) {"
            + "  " + JettyResource.class.getName() + " jr = (" + JettyResource.class.getName() + ")src._resource;"
            + "  java.net.URL url = jr.getURL();"
            + "  Map dwh = context.getReloader().registerUrl(url);"
            + "  jr.setWatcher((Watcher) dwh.get(null));"
            + "  List tasks = new ArrayList();"
            + "  for (Iterator it = dwh.keySet().iterator(); it.hasNext();) {"
            + "    RebelSource rs = (RebelSource) it.next();"
            + "    if (rs != null) {"
            + (jetty12 ? "      AnnotationConfiguration$ParserTask task = new AnnotationConfiguration$ParserTask("
                + "          src._parser, src._handlers, new org.eclipse.jetty.util.resource.PathResourceFactory().newResource(rs.getDir().toURI()));"
                : "      AnnotationConfiguration$ParserTask task = new AnnotationConfiguration$ParserTask("
                + "          this, src._parser, src._handlers, "
                + (jetty12ee8 ? "_resourceFactory.newResource(rs.getDir().toURI())"
                : "org.eclipse.jetty.util.resource.Resource#newResource(rs.getDir())") + (taskHasResolver ? ", src._resolver);" : ");")
            )
            + stats
            + "      ((" + JettyResource.class.getName() + ")task._resource).setWatcher((Watcher) dwh.get(rs));"
            + "      tasks.add(task);"
            + "      jrLogger.info(\"Will scan {} for {}\", rs.getDir(), url);"
            + "    }"
            + "  }"
            + "  ((JrParserTask)src).setRebelParserTasks(tasks);"
            + "}", ctClass
    ));



    // Every call named add is matched, so the identity test against the parser task list limits
    // the work to tasks being queued. createRebelTasks runs before the original add, so the task
    // already carries its extra tasks when it enters the list.
    ctClass.getDeclaredMethod("parseWebInfClasses").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("add")) {
          // we use the List#add parameter as parser task is created there
          m.replace("if ($0 == " + (jetty12 ? "state." : "") + "_parserTasks && context instanceof JrWebAppContext) {"
              + "  createRebelTasks((JrWebAppContext)context, (AnnotationConfiguration$ParserTask)$1);"
              + "}"
              + "$_ = $proceed($$);");
        }
      }
    });

    // Works like parseWebInfClasses. In addition, each queued task records whether a reload is
    // under way, so during a reload it skips its own resource while its extra directory tasks
    // still run.
    ctClass.getDeclaredMethod("parseWebInfLib").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("add")) {
          m.replace("if ($0 == " + (jetty12 ? "state." : "") + "_parserTasks && context instanceof JrWebAppContext) {"
              + "  createRebelTasks((JrWebAppContext) context, (AnnotationConfiguration$ParserTask) $1);"
              // While reloading, the original task skips its own resource
              + "  ((JrParserTask)$1).setSkipOriginalResource(JettyReloader.isReloading());"
              + "}"
              + "$_ = $proceed($$);"
          );
        }
      }
    });

  }

  private void implementJrConfiguration(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The class is always made to implement JrConfiguration. jrPostConfigure is always added, but
    // jrReconfigure is added only when one of the four checks below matches.
    ctClass.addInterface(cp.get(JrConfiguration.class.getName()));

    CtMethod configure = ctClass.getDeclaredMethod("configure");
    final String sciInitMethod;
    // The initializer handler factory method has one of two names. Whichever exists is used both
    // to edit handler creation and to intercept its call in configure.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "createServletContainerInitializerAnnotationHandlers")) {
      sciInitMethod = "createServletContainerInitializerAnnotationHandlers";
    } else {
      sciInitMethod = "registerServletContainerInitializerAnnotationHandlers";
    }
    final boolean jetty12 = JavassistUtil.hasDeclaredMethod(ctClass, "getState");

    // This is the holder-based branch, taken when getState or a _sciHolders field exists. The else
    // branch works on ContainerInitializer objects kept in a context attribute.
    if (jetty12 || JavassistUtil.hasDeclaredField(ctClass, "_sciHolders")) {
      // The holder class is imported from a sibling package. The last package segment is dropped
      // and servlet is appended, so x.y.annotations becomes
      // x.y.servlet.ServletContainerInitializerHolder.
      cp.importPackage(ctClass.getPackageName().substring(0, ctClass.getPackageName().lastIndexOf(".")) + ".servlet.ServletContainerInitializerHolder");

      // When a handler is created inside a JrWebAppContext and the reloader holds a holder for the
      // initializer's class, the handler wraps that stored holder instead of the new one. The
      // second argument is kept in both cases.
      ctClass.getDeclaredMethod(sciInitMethod).instrument(new ExprEditor() {
        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          if (e.getClassName().contains("ContainerInitializerAnnotationHandler")) {
            e.replace("{"
                + "  if (context instanceof " + JrWebAppContext.class.getName() + ") {"
                + "    Object holder = ((" + JrWebAppContext.class.getName() + ") context).getReloader().getHolder($1.getInstance().getClass());"
                + "    if (holder != null) {"
                + "      $_ = new " + e.getClassName() + "((ServletContainerInitializerHolder) holder, $2);"
                + "    } else {"
                + "      $_ = $proceed($$);"
                + "    }"
                + "  } else {"
                + "    $_ = $proceed($$);"
                + "  }"
                + "}");
          }
        }
      });

      // The field name depends on whether the holders live on the class or on its state object.
      final String _sciHolders = JavassistUtil.hasDeclaredField(ctClass, "_sciHolders") ? "_sciHolders" : "state._sciHolders";

      // After the handler factory runs, a reload replaces the holder list with the reloader's
      // holders. On a normal start, each holder whose instance is a
      // RebelServletContainerInitializer is registered by class. These registrations are what
      // getHolder and getHolders return on later reloads.
      configure.instrument(new JavassistUtil.MethodCallReplaceEditor(sciInitMethod, "{"
          + "  $_ = $proceed($$); "
          + "  if (" + JettyReloader.class.getName() + ".isReloading() ) {"
          + "    " + _sciHolders + ".clear();"
          + "    " + _sciHolders + ".addAll(((" + JrWebAppContext.class.getName() + ") context).getReloader().getHolders());"
          + "  } else {"
          + "    for (Iterator it = " + _sciHolders + ".iterator(); it.hasNext();) {"
          + "      ServletContainerInitializerHolder holder = (ServletContainerInitializerHolder) it.next();"
          + "      if (holder.getInstance() instanceof RebelServletContainerInitializer && context instanceof " + JrWebAppContext.class.getName() + ") {"
          + "        ((" + JrWebAppContext.class.getName() + ") context).getReloader().registerHolder(holder.getInstance().getClass(), holder);"
          + "      }"
          + "    }"
          + "  }"
          + "}"
      ));

    } else {

      // Works like the holder branch, but the reloader is looked up by the initializer's getTarget
      // class, and the handler is built around the stored ContainerInitializer.
      ctClass.getDeclaredMethod(sciInitMethod).instrument(new ExprEditor() {
        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          if (e.getClassName().indexOf("ContainerInitializerAnnotationHandler") != -1) {
            e.replace("{"
                + "  if (context instanceof " + JrWebAppContext.class.getName() + ") {"
                + "    Object initializer = ((" + JrWebAppContext.class.getName() + ")context).getReloader().getInitializer($1.getTarget().getClass());"
                + "    if (initializer != null) {"
                + "      $_ = new " + e.getClassName() + "((org.eclipse.jetty.plus.annotation.ContainerInitializer)initializer, $2);"
                + "    } else {"
                + "      $_ = $proceed($$);"
                + "    }"
                + "  } else {"
                + "    $_ = $proceed($$);"
                + "  }"
                + "}");
          }
        }
      });

      // While reloading, the context attribute gets the initializers registered earlier;
      // otherwise the rebel initializers found in the attribute are registered with the reloader.
      configure.instrument(new JavassistUtil.MethodCallReplaceEditor(sciInitMethod, "{"
          + "  $_ = $proceed($$); "
          + "  if (" + JettyReloader.class.getName() + ".isReloading() ) {"
          + "    context.setAttribute(\"" + CONTAINER_INITIALIZERS + "\",  ((" + JrWebAppContext.class.getName() + ")context).getReloader().getInitializers());"
          + "  } else {"
          + "    List initializers = (List) context.getAttribute(\"" + CONTAINER_INITIALIZERS + "\");"
          + "    if (initializers != null && !initializers.isEmpty()) {"
          + "      for (int i = 0; i < initializers.size(); i++) {"
          + "        Object initializer = initializers.get(i);"
          + "        if (((org.eclipse.jetty.plus.annotation.ContainerInitializer)initializer).getTarget() instanceof RebelServletContainerInitializer && context instanceof " + JrWebAppContext.class.getName() + ") {"
          + "          ((" + JrWebAppContext.class.getName() + ")context).getReloader().registerInitializer(((org.eclipse.jetty.plus.annotation.ContainerInitializer)initializer).getTarget().getClass(), initializers.get(i));"
          + "        }"
          + "      }"
          + "    }"
          + "  }"
          + "}"
      ));

    }

    // With getState, jrReconfigure runs preConfigure and then configure, and then starts each
    // holder found in the state. The context is cast to the type of configure's first parameter,
    // so the added code matches whatever context type the class declares.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getState")) {
      ctClass.addMethod(CtMethod.make(
          "public void jrReconfigure(" + JrWebAppContext.class.getName() + " context) {"
              + "  preConfigure((" + configure.getParameterTypes()[0].getName() + ") context);"
              + "  configure((" + configure.getParameterTypes()[0].getName() + ") context);"
              + "  for (Iterator it = getState((" + configure.getParameterTypes()[0].getName() + ") context)._sciHolders.iterator(); it.hasNext(); ) {"
              + "    ((ServletContainerInitializerHolder) it.next()).doStart();"
              + "  }"
              + "}"
          , ctClass));
    } else if (JavassistUtil.hasDeclaredField(ctClass, "_sciHolders")) {
      // Same as above, but with no preConfigure call and holders read from the _sciHolders field.
      ctClass.addMethod(CtMethod.make(
          "public void jrReconfigure(" + JrWebAppContext.class.getName() + " context) {"
              + "  configure((" + configure.getParameterTypes()[0].getName() + ") context);"
              + "  for (Iterator it = _sciHolders.iterator(); it.hasNext(); ) {"
              + "    ((ServletContainerInitializerHolder) it.next()).doStart();"
              + "  }"
              + "}"
          , ctClass));
    } else if (JavassistUtil.hasClass(cp, "org.eclipse.jetty.annotations.ServletContainerInitializersStarter")) {
      // Here initializers are started through the starter attribute. When that attribute is unset,
      // only configure runs.
      ctClass.addMethod(CtMethod.make(
          "public void jrReconfigure(" + JrWebAppContext.class.getName() + " context) {"
              + "  configure((" + configure.getParameterTypes()[0].getName() + ") context);"
              + "  if (context.getAttribute(\"" + CONTAINER_INITIALIZER_STARTER + "\") != null) {"
              + "    ((org.eclipse.jetty.annotations.ServletContainerInitializersStarter)context.getAttribute(\"org.eclipse.jetty.containerInitializerStarter\")).doStart();"
              + "  }"
              + "}"
          , ctClass));
    } else if (JavassistUtil.hasDeclaredMethod(cp.getOrNull("org.eclipse.jetty.annotations.ServletContainerInitializerListener"), "doStart")) {
      // Last fallback. A new ServletContainerInitializerListener is bound to the context and
      // started after configure. If none of the four checks match, no jrReconfigure is added.
      ctClass.addMethod(CtMethod.make(
          "public void jrReconfigure(" + JrWebAppContext.class.getName() + " context) {"
              + "  configure((" + configure.getParameterTypes()[0].getName() + ") context);"
              + "  org.eclipse.jetty.annotations.ServletContainerInitializerListener listener = new org.eclipse.jetty.annotations.ServletContainerInitializerListener();"
              + "  listener.setWebAppContext((" + configure.getParameterTypes()[0].getName() + ") context);"
              + "  listener.doStart();"
              + "}"
          , ctClass));
    }

    // Delegates to postConfigure, which the earlier edit makes read an empty list in place of
    // _discoverableAnnotationHandlers.
    ctClass.addMethod(CtMethod.make(
        "public void jrPostConfigure(" + JrWebAppContext.class.getName() + " context) {"
            + "  postConfigure((" + configure.getParameterTypes()[0].getName() + ") context);"
            + "}"
        , ctClass));
  }

  /**
   * Disables registering static components, such as container initializer listeners and decorators, again while reloading.
   */
  private void disableRescanningOfStaticComponents(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Applies only when the handler factory has the
    // createServletContainerInitializerAnnotationHandlers name.
    if(JavassistUtil.hasDeclaredMethod(ctClass, "createServletContainerInitializerAnnotationHandlers")) {
      // During a reload, reads of the listener and starter attributes return null, so the method
      // takes its path for an absent attribute. The next edit skips addBean during a reload, so no
      // further bean is added.
      ctClass.getDeclaredMethod("createServletContainerInitializerAnnotationHandlers")
      .instrument(new JavassistUtil.MethodCallReplaceEditor(
          "getAttribute",
          "{"
          + "  if (" + JettyReloader.class.getName() + ".isReloading()"
          + "       && ($1 == \"org.eclipse.jetty.containerInitializerListener\" || $1 == \"org.eclipse.jetty.containerInitializerStarter\")) {"
          + "    $_ = null;"
          + "  } else {"
          + "    $_ = $proceed($$);"
          + "  }"
          + "}"
      ));

      ctClass.getDeclaredMethod("createServletContainerInitializerAnnotationHandlers")
      .instrument(new JavassistUtil.MethodCallReplaceEditor(
          "addBean",
          "{"
          + "  if (!" + JettyReloader.class.getName() + ".isReloading()) {"
          + "    $_ = $proceed($$);"
          + "  }"
          + "}"
      ));
    }

    // The shared replacement source. Outside a reload the call runs as before; during a reload it
    // is skipped and $_ keeps its default value.
    String disableOnReload = "if (!" + JettyReloader.class.getName() + ".isReloading() ) {  $_ = $proceed($$); }";
    // During a reload, configure neither adds decorators nor registers annotation handlers again.
    ctClass.getDeclaredMethod("configure").instrument(new JavassistUtil.MethodCallReplaceEditor("addDecorator", disableOnReload));
    ctClass.getDeclaredMethod("configure").instrument(new JavassistUtil.MethodCallReplaceEditor("registerAnnotationHandler", disableOnReload));


    // The same two calls are skipped in scanForAnnotations, but only when that method exists.
    if(JavassistUtil.hasDeclaredMethod(ctClass, "scanForAnnotations")) {
      ctClass.getDeclaredMethod("scanForAnnotations").instrument(new JavassistUtil.MethodCallReplaceEditor("addDecorator", disableOnReload));
      ctClass.getDeclaredMethod("scanForAnnotations").instrument(new JavassistUtil.MethodCallReplaceEditor("registerAnnotationHandler", disableOnReload));
    }

    // When _classInheritanceHandler exists, a reload skips the container path scan but still
    // registers that handler and the initializer handlers on the parser passed as the second
    // argument, so they remain attached. Without the field, the call is simply skipped during a
    // reload.
    if(JavassistUtil.hasDeclaredField(ctClass, "_classInheritanceHandler")) {
      ctClass.getDeclaredMethod("configure").instrument(new JavassistUtil.MethodCallReplaceEditor(
          "parseContainerPath",
          "if (!" + JettyReloader.class.getName() + ".isReloading() ) {"
          + "  $_ = $proceed($$); "
          + "} else {"
          + "  $2.registerHandler(_classInheritanceHandler);"
          + "  $2.registerHandlers(_containerInitializerAnnotationHandlers);"
          + "}"
      ));
    } else {
      ctClass.getDeclaredMethod("configure").instrument(new JavassistUtil.MethodCallReplaceEditor("parseContainerPath", disableOnReload));
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Opts out of the caching the base class offers, so process runs for each class it is given.
    return CachingPolicy.NEVER;
  }
}
