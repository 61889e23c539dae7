/*
 * Wraps each startInstallation call inside install with injected source. That source walks the
 * service name and its parents, asking Jboss7EjbReloader.isSynchronousMode about each simple name
 * until one answers true. On a match, the object the call is made on is cast to
 * JrServiceController and marked synchronous before installation proceeds.
 * ServiceControllerImplCBP supplies that interface and the flag. In every case the original
 * startInstallation call then runs with its original arguments.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;

/**
 * Marks a service controller as synchronous before installation when the reloader
 * requests synchronous mode for the service or one of its parents.
 */
public class ServiceContainerImplCBP extends JavassistClassBytecodeProcessor {

  /**
   * This is a source expression, not a logger: it is spliced into the injected code, so the logger
   * is looked up inside the patched class.
   */
  private final static String LOG = LoggerFactory.class.getName() + ".getLogger(\"JBoss7-EJB\")";

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    // Supplies the short name ServiceName used by the injected loop.
    cp.importPackage("org.jboss.msc.service");
    CtMethod method = ctClass.getDeclaredMethod("install");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        String methodName = mc.getMethodName();
        if ("startInstallation".equals(methodName)) {
          StringBuilder sb = new StringBuilder();
          // The trace level is read once and reused by both logging branches at the end.
          sb.append("boolean isTrace = ").append(LOG).append(".isTraceEnabled();");
          // name refers to a variable called name in install, so the injected code only compiles
          // where install has one.
          sb.append("String serviceCanonicalName = name.getCanonicalName();");
          sb.append("boolean isSyncr = false;");
          sb.append("ServiceName parent = name;");
          sb.append("while(parent != null && !isSyncr){");
          sb.append("  String nameStr = parent.getSimpleName();");
          // The prefix test uses the full canonical name of the service being installed, not of
          // the current parent, so trimming applies at every level. Example: a simple name
          // app.war#pu becomes app.war; a name containing a slash is cut at the slash, and # is
          // then not checked.
          sb.append("  if(serviceCanonicalName.startsWith(\"jboss\\.persistenceunit\\.\")){");
          sb.append("    int index = nameStr.indexOf('/');");
          sb.append("    if(index != -1){");
          sb.append("      nameStr = nameStr.substring(0, index);");
          sb.append("    }else{");
          sb.append("      index = nameStr.indexOf('#');");
          sb.append("      if(index != -1){");
          sb.append("        nameStr = nameStr.substring(0, index);");
          sb.append("      }");
          sb.append("    }");
          sb.append("  }");
          sb.append("  isSyncr = ").append(Jboss7EjbReloader.class.getName()).append(".isSynchronousMode(nameStr);");
          sb.append("  parent = parent.getParent();");
          sb.append("}");
          sb.append("if(isSyncr){");
          // $0 is the target of the replaced startInstallation call; the cast throws
          // ClassCastException if that object does not implement JrServiceController.
          sb.append("  ((org.zeroturnaround.javarebel.jboss7.ejb.helpers.JrServiceController)  $0).setSyncronous();");
          sb.append("  if(isTrace)").append(LOG).append(".trace(\"synchronously installing {}\", serviceCanonicalName);");
          sb.append("} else if(isTrace){");
          sb.append(LOG).append(".trace(\"asynchronously installing {}\", serviceCanonicalName);");
          sb.append("}");
          // $proceed($$) makes the original call with its original arguments and stores its result
          // in $_.
          sb.append("$_ = $proceed($$);");
          mc.replace(sb.toString());
        }
      }
    });
  }
}
