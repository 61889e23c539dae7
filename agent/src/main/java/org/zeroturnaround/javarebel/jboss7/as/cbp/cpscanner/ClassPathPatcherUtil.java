/*
 * Injects into a class path scanning method the logic that feeds class files from rebel.xml
 * sources to the annotation indexer, narrowing them to new or changed files on a reload. Entry
 * code fills two added locals, deploymentUnit and isReload, which the rewritten call sites read
 * later in the same method. Three kinds of call inside the method are then edited. Calls to exists
 * are forced to false. Calls to getChildren are replaced with the rebel.xml class list. Calls to
 * index are wrapped so each result is registered with Jboss7EjbReloader.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;
import org.zeroturnaround.javarebel.jboss7.as.contracts.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss7.as.helpers.ejb.Jboss7EjbReloader;

public class ClassPathPatcherUtil  {

  /**
   * LOG is a source expression, not a logger; it is spliced into the injected code, so getLogger
   * runs each time that code runs.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "\")";
  
  /**
   * The entry code reads the unit from the first argument: on 7.0 the deploy phase context, else a
   * ResourceRoot patched by ResourceRootCBP, which is also registered as the state cleaner.
   */
  public static void patch(ClassPool cp, CtMethod ctMethod, boolean isJboss70) throws Exception {
    
    // These imports resolve short names in the injected code, such as StopWatch, RebelSource,
    // VirtualFile, VFS and the deployment classes.
    JBossUtil.importPluginPackages(cp);
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("java.io");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.vfs.util");
    cp.importPackage("org.jboss.as.server.deployment");
    
    // The locals must be declared before insertBefore and instrument refer to them by name, or
    // those source strings fail to compile.
    ctMethod.addLocalVariable("deploymentUnit", cp.get(JrDeploymentUnit.class.getName()));
    ctMethod.addLocalVariable("isReload", cp.get(boolean.class.getName()));
    
    // isReload is fixed once on entry, and the root is registered as state cleaner only on a scan
    // that is not a reload.
    ctMethod.insertBefore("deploymentUnit = (JrDeploymentUnit) " + (isJboss70 ? "$1" : "((JrDeploymentUnitHolder) $1)") + ".getDeploymentUnit();"
        + "isReload = " + Jboss7EjbReloader.class.getName() + ".isReload(deploymentUnit);"
        + "if (!isReload){"
        + (isJboss70 ? "" : Jboss7EjbReloader.class.getName() + ".registerStateCleaner(deploymentUnit, (JrStateCleaner) $1);")
        + "}");
    
    // In the getChildren replacement the original call is skipped whenever rebel.xml sources
    // exist, and the result becomes a VirtualFile for each source path ending in .class. The
    // original call runs instead when sources is null or InvalidDirectoryException is thrown. The
    // reload filter runs on either result, so on a reload even the original children are narrowed
    // to new or changed files. checkAndReplace is called on updatable sources only on a scan that
    // is not a reload. The stopwatch is stopped in finally on every path.
    ctMethod.instrument(new ExprEditor() {
      
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("exists".equals(methodName)){
          // Every exists call in the patched method yields false, whatever file it is asked about.
          m.replace("$_ = false;");
        } else if ("getChildren".equals(methodName)){
          // List class files from the rebel.xml sources; on reload keep only new or changed ones
          m.replace(
              "  StopWatch sw = " + LOG + ".createStopWatch(\"Jboss7Ejb.cpScanner\");"
              + "  try {"
              + "    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(virtualFile.toURL());"
              + "    if(sources != null){"
              + "        List classes = new ArrayList();"
              + "        for (int i = 0; i < sources.length; i++) {"
              + "          RebelSource source = sources[i];"
              + "          if (!isReload && source instanceof UpdatableRebelSource) {"
              + "            UpdatableRebelSource jarRebelSource = (UpdatableRebelSource) source;"
              + "            jarRebelSource.checkAndReplace();"
              + "          }"
              + "          File rebelDir = source.getDir();"
              + "          Set rebelPaths = source.getAllPaths();"
              + "          for (Iterator iter = rebelPaths.iterator(); iter.hasNext();) {"
              + "            String filePath = (String) iter.next();"
              + "            if (filePath.endsWith(\".class\")) {"
              + "              File rebelFile = new File(rebelDir, filePath);"
              + "              VirtualFile newVF = VFS.getChild(rebelFile.getPath());"
              + "                classes.add(newVF);"
                  + "            }"
              + "          }"
              + "        }"
              + "      $_ = classes;"
              + "    }"
              + "    else {"
              + "      $_ = $proceed($$);"
              + "    }"
              + "  } catch(InvalidDirectoryException exption){"
              + LOG + ".error(exption.getMessage(), exption);"
              + "    $_ = $proceed($$);"
              + "  } finally {"
              + "    if (sw != null) sw.stop();"
              + "  }"
              + "for (Iterator classesIter = $_.iterator(); classesIter.hasNext();){"
              + "  VirtualFile classFile = (VirtualFile) classesIter.next();"
              + "  if(isReload && !" + Jboss7EjbReloader.class.getName() + ".isFileNewOrChanged(deploymentUnit, classFile)){"
              + "      classesIter.remove();"
              + "  }"
              + "}"
              
            );
        } else if ("index".equals(methodName)){
          // The trace runs before indexing and the registration after it. The registration keys
          // the index result's toString under the method's classFile local, so a failing index
          // call registers nothing.
          m.replace(LOG + ".trace(\"recording class '\" + classFile + \"'\");"
              + "$_ = $proceed($$);"
              + Jboss7EjbReloader.class.getName() + ".registerClassFile(deploymentUnit, $_.toString(), classFile);");
        }
      } 
    });
    
  }

}
