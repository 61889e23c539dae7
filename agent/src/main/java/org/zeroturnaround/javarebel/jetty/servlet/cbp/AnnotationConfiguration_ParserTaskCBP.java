/*
 * Rewrites a class's call method at load time so that, before its own work, it runs every task
 * handed in through the added setRebelParserTasks setter. Each task is timed, and its failure is
 * logged rather than thrown. process imports the packages that the injected source refers to and
 * adds a logger, then implements JrParserTask. The setters must run before call for the extra
 * tasks or the skip flag to have any effect. When the skip flag is set, call returns null right
 * after the extra tasks and its original body never runs.
 */
package org.zeroturnaround.javarebel.jetty.servlet.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jetty.servlet.JrParserTask;

public class AnnotationConfiguration_ParserTaskCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(ctClass.getPackageName());
    
    // The injected call body refers to jrLog, so this field must exist before
    // implementJrParserTask compiles that source.
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Jetty\");", ctClass));
    
    implementJrParserTask(cp, ctClass);
  }

  private void implementJrParserTask(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrParserTask.class.getName()));
    ctClass.addField(CtField.make("private Collection rebelParserTasks = null;", ctClass));
    ctClass.addField(CtField.make("private boolean skipOriginalResource = false;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setRebelParserTasks(Collection tasks) {" +
                                       "  rebelParserTasks = tasks;" +
                                       "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setSkipOriginalResource(boolean shouldSkip) {" +
                                       "  skipOriginalResource = shouldSkip;" +
                                       "}", ctClass));
    // A null collection runs no extra tasks. Each element must be a ParserTask, since the cast
    // comes before the try block and so is not caught there.
    ctClass.getDeclaredMethod("call").insertBefore(
      "{" +
      "  if (rebelParserTasks != null) {" +
      "    for (Iterator it = rebelParserTasks.iterator(); it.hasNext(); ) {" +
      "      AnnotationConfiguration$ParserTask rebelParseTask = (AnnotationConfiguration$ParserTask) it.next();" +
      "      StopWatch sw = jrLog.createStopWatch(\"Jetty#RebelParse\");" +
      "      try {" +
      "        rebelParseTask.call();" +
      "      } catch (Exception e) {" +
      "        jrLog.error(\"Failed to scan rebel resource: \" + rebelParseTask._resource.toString() , e);" +
      "      } finally {" +
      "        sw.stop();" +
      "      }" +
      "    } " +
      "  }" +
      "  if (skipOriginalResource) {" +
      "    return null;" +
      "  }" +
      "}"
    );
  }
}
