/*
 * Rewrites method calls inside a given JBoss class-path scanning method. Classes from
 * JRebel-configured source directories take the place of the archive's own children, and those
 * directories are registered for reload monitoring. patch visits every method call in the body
 * with an ExprEditor. One getAttachment call, chosen by its position, is made to yield null. Every
 * getChildren call is replaced by code that reads the deployment unit from resourceRoot and asks
 * RebelXmlIntegrationFactory for sources matching virtualFile's URL. The injected source names
 * resourceRoot and virtualFile directly, so the patched method must have variables with those
 * names in scope.
 */
package org.zeroturnaround.javarebel.jboss7.ejb.cbp.util;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.jboss7.ejb.helpers.Jboss7EjbReloader;

public class ClassPathPatcherUtil {
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"JBoss7-EJB\")";

  public static void patch(ClassPool cp, CtMethod ctMethod, boolean isJboss70) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.io");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.vfs.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel.jboss7.ejb.helpers");
    // getAttachment calls are counted in the order they appear. When isJboss70 is true, num is 2:
    // the first two calls stay and the third one yields null. Otherwise the first call yields
    // null.
    final int num = isJboss70 ? 2 : 0;
    ctMethod.instrument(new ExprEditor() {
      // This is a field of the anonymous editor, so the count starts at zero on each patch call.
      int counter;

      public void edit(MethodCall m) throws CannotCompileException {
        if ("getAttachment".equals(m.getMethodName())) {
          if (counter == num) {
            // No $proceed is used, so the original getAttachment call is not made and the
            // expression's value is null.
            m.replace("$_ = null;");
          }
          counter++;
        } else if ("getChildren".equals(m.getMethodName())) {
          // The replacement has several outcomes. With no unit on resourceRoot, the original call
          // runs. With sources found, each source directory is registered and the result is a list
          // of VirtualFiles for the paths ending in .class, so other resources are not returned.
          // With null sources, the physical file of the call target $0 is registered and the
          // original call runs. A JrException is logged and the code falls back to the original
          // call. resourceRoot must implement JrDeploymentUnitHolder, or the cast fails.
          m.replace("DeploymentUnit deploymentUnit = ((JrDeploymentUnitHolder) resourceRoot).getDeploymentUnit();" +
                    "if(deploymentUnit == null){" +
                    "  if(" + LOG + ".isTraceEnabled())" + LOG + ".trace(\"deploymentUnit == null\");" +
                   " $_ = $proceed($$);" +
                    "} " +
                    "else {" +
                    "  try {" +
                    "    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(virtualFile.toURL());" +
                    "    if(sources != null){" +
                    "        List classes = new ArrayList();" +
                    "        for (int i = 0; i < sources.length; i++) {" +
                    "          RebelSource source = sources[i];" +
                    Jboss7EjbReloader.class.getName() + ".registerDirectory(deploymentUnit, source);" +
                    "          File rebelDir = source.getDir();" +
                    "          Set rebelPaths = source.getAllPaths();" +
                    "          for (Iterator iter = rebelPaths.iterator(); iter.hasNext();) {" +
                    "            String filePath = (String) iter.next();" +
                    "            if (filePath.endsWith(\".class\")) {" +
                    "              File rebelFile = new File(rebelDir, filePath);" +
                    "              VirtualFile newVF = VFS.getChild(rebelFile.getPath());" +
                    LOG + ".info(\"found class '\" + newVF + \"'\");" +
                    "              classes.add(newVF);" +
                    "            }" +
                    "          }" +
                    "        }" +
                    "      $_ = classes;" +
                    "    }" +
                    "    else{" +
                    "      File classesDir = $0.getPhysicalFile();" +
                    Jboss7EjbReloader.class.getName() + ".registerDirectory(deploymentUnit, classesDir);" +
                    "      $_ = $proceed($$);" +
                    "    }" +
                    "  } catch(JrException exption){" +
                    LOG + ".error(exption.getMessage());" +
                    "     $_ = $proceed($$);" +
                    "  }" +
                    "}");
        }
      }
    });
  }
}
