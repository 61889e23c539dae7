/*
 * Rewrites Jetty's WebAppContext so each context implements JrWebAppContext and owns a
 * JettyReloader. configure stops any earlier reloader and makes a new one, postConfigure starts
 * it, and destroy stops and clears it; if no destroy is declared, one that only calls super is
 * added so the hook has a place to go. The added reconfigure method calls reconfigure on every
 * JrConfiguration in _configurations, then postConfigure on those same ones.
 */
package org.zeroturnaround.javarebel.integration.jetty.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.jetty.JrConfiguration;
import org.zeroturnaround.javarebel.integration.jetty.JrWebAppContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * This class will add a reloader field within a WebAppContext object, it
 * will also specify when the reloader will be started from within the WebAppContext
 *
 **/
public class WebAppContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.jetty");
    ctClass.addInterface(cp.get(JrWebAppContext.class.getName()));
    ctClass.addField(CtField.make("private JettyReloader reloader;", ctClass));
    
    // _configurations may be an array or a List; for an array, a local List named _configurations
    // shadows the field so the same loop source compiles for both.
    String configurationsAsList = ctClass.getField("_configurations").getType().isArray() ? "List _configurations = Arrays.asList(this._configurations);":"";

    // Two separate passes, so every configuration finishes reconfigure before any postConfigure
    // runs.
    ctClass.addMethod(CtMethod.make("public void reconfigure() {" + configurationsAsList +
      "  for (int i = 0; i < _configurations.size(); ++i) {" +
      "     if (_configurations.get(i) instanceof " + JrConfiguration.class.getName() +") {" +
      "       ((" + JrConfiguration.class.getName() + ")_configurations.get(i)).reconfigure(this); " +  
      "     }" +
      "   }" +
      "  for (int i = 0; i < _configurations.size(); ++i) {" +
      "     if (_configurations.get(i) instanceof " + JrConfiguration.class.getName() + ") {" +
      "       ((org.eclipse.jetty.webapp.Configuration)_configurations.get(i)).postConfigure(this); " +
      "     }" +
      "   }" +
    		"}", ctClass ));

    ctClass.addMethod(CtMethod.make("public JettyReloader getReloader() { " + 
        " return reloader;" + 
        "}", ctClass));

    // Every configure creates a new reloader, stopping and replacing any earlier one.
    ctClass.getDeclaredMethod("configure").insertBefore("{ " +
        " if (this.reloader != null) { this.reloader.stop(); }" +
        " this.reloader = new JettyReloader(this); }");
    
    ctClass.getDeclaredMethod("postConfigure").insertAfter(
        "if (this.reloader != null) { " +
        " this.reloader.start();" +
        "}");

    if (!JavassistUtil.hasDeclaredMethod(ctClass, "destroy")) {
      ctClass.addMethod(CtNewMethod.make(
          "public void destroy() {" +
          "  super.destroy();" +
          "}", ctClass));
    }
    
    // Cleared to null so a later postConfigure on this context finds no reloader to start.
    ctClass.getDeclaredMethod("destroy").insertBefore("if (this.reloader != null) { " +
        "  this.reloader.stop();" +
        "  this.reloader = null;" +
        "}");
  }
}
