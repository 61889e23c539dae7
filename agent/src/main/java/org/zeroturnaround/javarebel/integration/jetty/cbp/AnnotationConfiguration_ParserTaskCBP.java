/*
 * Rewrites the Jetty annotation ParserTask class so that one task can also scan a set of extra
 * resources before its own. It adds a logger field, two fields with setters for the extra tasks
 * and a skip flag, and the JrParserTask interface. It then puts code at the start of call() that
 * runs each extra task before the original scan. The setters must be called before call() runs, or
 * the task behaves as before.
 */
package org.zeroturnaround.javarebel.integration.jetty.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.jetty.JrParserTask;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Allow application resources be scanned by multiple parser tasks.
 */
public class AnnotationConfiguration_ParserTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings below use short names such as Logger,
    // Iterator, Collection and AnnotationConfiguration$ParserTask.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.eclipse.jetty.annotations.AnnotationConfiguration$ParserTask");

    // Javassist compiles the injected source as soon as it is added, so jrLog must exist before
    // call() is changed to use it.
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Jetty\");", ctClass));
    
    implementJrParserTask(cp, ctClass);  
  }

  private void implementJrParserTask(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrParserTask.class.getName()));
    // The null and false defaults keep call() unchanged until a caller uses the setters.
    ctClass.addField(CtField.make("private Collection rebelParserTasks = null;", ctClass));
    ctClass.addField(CtField.make("private boolean skipOriginalResource = false;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setRebelParserTasks(Collection tasks) {" +
    		"  rebelParserTasks = tasks;" +
    		"}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setSkipOriginalResource(boolean shouldSkip) {" +
        "  skipOriginalResource = shouldSkip;" +
        "}", ctClass));
    // A failing extra task is logged and skipped, so the other extra tasks and the original scan
    // still run. When skipOriginalResource is true, call() returns null after the extra tasks.
    ctClass.getDeclaredMethod("call").insertBefore(
    		"{" +
    		"  if (rebelParserTasks != null) {" +
    		"    for (Iterator it = rebelParserTasks.iterator(); it.hasNext(); ) {" +
    		"      AnnotationConfiguration$ParserTask rebelParseTask = (AnnotationConfiguration$ParserTask) it.next();" +
    		"      try {" +
    		"        rebelParseTask.call();" +
    		"      }" +
    		"      catch (Exception e) {" +
    		"        jrLog.error(\"Failed to scan rebel resource: \" + rebelParseTask._resource.toString() , e);" +
    		"      }" +
    		"    }" +
            "   }" +
            "  if (skipOriginalResource) {" +
            "    return null;" +
            "  }" +
    		"}");
  }
}
