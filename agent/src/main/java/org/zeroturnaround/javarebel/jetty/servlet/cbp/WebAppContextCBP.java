/*
 * Rewrites a Jetty web application context class with Javassist so that it implements
 * JrWebAppContext, owns a JettyReloader and reports itself and its extra web resource locations to
 * the servlet integration. The injected hooks share one reloader field: configure replaces any old
 * reloader with a new one, postConfigure starts it, and destroy stops and clears it. preConfigure
 * registers the context together with its fragment jars and META-INF/resources jars, and doStop
 * unregisters the context. All generated source compiles against the packages imported into the
 * class pool at the start of process.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jetty.JettyResource;
import org.zeroturnaround.javarebel.jetty.servlet.JrConfiguration;
import org.zeroturnaround.javarebel.jetty.servlet.JrMetaData;
import org.zeroturnaround.javarebel.jetty.servlet.JrWebAppContext;

public class WebAppContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source strings use short names such as JettyReloader,
    // ServletIntegrationFactory, List and URL, so they must come before every CtMethod.make and
    // insert call below.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.jetty.servlet");
    // Importing the target's own package lets types from that package resolve by simple name in
    // the injected code.
    cp.importPackage(ctClass.getPackageName());
    ctClass.addInterface(cp.get(JrWebAppContext.class.getName()));

    // Holds the reloader from configure until destroy; it is null before the first configure and
    // after destroy.
    ctClass.addField(CtField.make("private JettyReloader reloader;", ctClass));

    String configurationsAsList = "";
    // When _configurations is an array, the generated method declares a local List with the same
    // name that shadows the field, so the size() and get() loops below work for both field types.
    if (ctClass.getField("_configurations").getType().isArray()) {
      configurationsAsList = "List _configurations = Arrays.asList(this._configurations);";
    }

    // Uses two passes, so every JrConfiguration runs jrReconfigure before any of them runs
    // jrPostConfigure; entries of other types are skipped.
    ctClass.addMethod(CtMethod.make(
      "public void reconfigure() {" + configurationsAsList +
        "  for (int i = 0; i < _configurations.size(); ++i) {" +
        "    if (_configurations.get(i) instanceof " + JrConfiguration.class.getName() + ") {" +
        "      ((" + JrConfiguration.class.getName() + ")_configurations.get(i)).jrReconfigure(this);" +
        "     }" +
        "   }" +
        "  for (int i = 0; i < _configurations.size(); ++i) {" +
        "    if (_configurations.get(i) instanceof " + JrConfiguration.class.getName() + ") {" +
        "      ((" + JrConfiguration.class.getName() + ")_configurations.get(i)).jrPostConfigure(this);" +
        "     }" +
        "   }" +
        "}"
      , ctClass)
    );

    // The cast requires the servlet context to implement RebelServletContext, otherwise a
    // ClassCastException is thrown.
    ctClass.addMethod(CtMethod.make(
      "public RebelServletContext getRebelServletContext() {" +
        "  return (RebelServletContext) getServletContext();" +
        "}"
      , ctClass)
    );

    ctClass.addMethod(CtMethod.make(
      "public JettyReloader getReloader() {" +
        "  return reloader;" +
        "}"
      , ctClass)
    );

    // Stopping the previous reloader first means a repeated configure never leaves a running
    // reloader without a reference.
    ctClass.getDeclaredMethod("configure").insertBefore(
      "{" +
        "  if (this.reloader != null) { this.reloader.stop(); }" +
        "  this.reloader = new JettyReloader(this); " +
        "}"
    );

    // Starts the reloader created in configure; insertAfter without the finally flag runs only
    // when postConfigure returns normally.
    ctClass.getDeclaredMethod("postConfigure").insertAfter(
      "if (reloader != null) {" +
        "  reloader.start();" +
        "}"
    );

    // Runs before the original destroy body, and the nulling lets a later configure skip the stop
    // call.
    ctClass.getDeclaredMethod("destroy").insertBefore(
      "if (this.reloader != null) {" +
        "   this.reloader.stop();" +
        "  this.reloader = null;" +
        "}"
    );

    CtMethod doStartMethod = ctClass.getDeclaredMethod("preConfigure");
    // For a fragment at jar:file:/lib/a.jar!/META-INF/web-fragment.xml, trimming the suffix leaves
    // jar:file:/lib/a.jar!/, which is registered as an extra web resource root. Jars listed under
    // the org.eclipse.jetty.resources attribute are registered by the jar file URL that
    // extractJarFileURL gives.
    doStartMethod.insertAfter(
      "{" +
        "  ServletIntegrationFactory.getInstance().registerServletContext(getRebelServletContext());" +
        "  Collection fragments = ((" + JrMetaData.class.getName() + ") getMetaData()).getFragments();" +
        "  LoggerFactory.getInstance().info(\"JettyContextHandlerCBP frag: \" + fragments.size() + \" \" + MiscUtil.identityToString(getMetaData()));" +
        "  if (!fragments.isEmpty()) {" +
        "    for (Iterator i = fragments.iterator(); i.hasNext(); ) {" +
        "      FragmentDescriptor fd = (FragmentDescriptor) i.next();" +
        "      URL url = ((" + JettyResource.class.getName() + ") fd.getResource()).getURL();" +
        "      String s = url.toString();" +
        "      if (s.endsWith(\"META-INF/web-fragment.xml\")) {" +
        "        s = s.substring(0, s.length() - \"META-INF/web-fragment.xml\".length());" +
        "        ServletIntegrationFactory.getInstance().registerAdditionalWebResources(getRebelServletContext(), new URL(s));" +
        "      }" +
        "    }" +
        "  }" +
        "  Collection resources = (Collection) getAttribute(\"org.eclipse.jetty.resources\");" +
        "  if (resources != null && resources.size() > 0) {" +
        "    for (Iterator it = resources.iterator(); it.hasNext();) {" +
        "      URL url = ((" + JettyResource.class.getName() + ") it.next()).getURL();" +
        "      String s = url.toString();" +
        "      if (ResourceUtils.isJarURL(url) && (s.endsWith(\"!/META-INF/resources\") || s.endsWith(\"!/META-INF/resources/\"))) {" +
        "        s = s.substring(\"jar:\".length(), s.length() - \"!/META-INF/resources\".length());" +
        "        ServletIntegrationFactory.getInstance().registerAdditionalWebResources(getRebelServletContext(), ResourceUtils.extractJarFileURL(url));" +
        "      }" +
        "    }" +
        "  }" +
        "}"
    );

    // doStop may only be inherited, in which case this adds an override that calls super.doStop()
    // so the unregister hook has a body to go into.
    CtMethod doStop = JavassistUtil.getDeclaredMethod(ctClass, "doStop");
    if (doStop == null) {
      doStop = CtNewMethod.make(
        "protected void doStop() throws Exception {" +
          "  super.doStop();" +
          "}"
        , ctClass);
      ctClass.addMethod(doStop);
    }
    // Unregisters the context before any of the existing doStop work runs.
    doStop.insertBefore("ServletIntegrationFactory.getInstance().unregisterServletContext(getRebelServletContext());");
  }
}
