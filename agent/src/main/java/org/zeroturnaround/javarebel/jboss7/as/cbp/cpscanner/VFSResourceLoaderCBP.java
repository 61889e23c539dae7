/*
 * Appends code to getPaths so its result also names every directory reported by each rebel.xml
 * source. Each directory is added as a path relative to its source directory, found through the
 * target's root. Updatable sources are refreshed by checkAndReplace on each call, and paths
 * already present are skipped.
 */
package org.zeroturnaround.javarebel.jboss7.as.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.as.JBossUtil;

public class VFSResourceLoaderCBP extends JavassistClassBytecodeProcessor {
  
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss7-EJB" + "-VFSResourceLoaderCBP\")";
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    JBossUtil.importPluginPackages(cp);
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("java.io");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.vfs.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.server.deployment.module");
    cp.importPackage("org.jboss.modules");
    
    // insertAfter runs only on a normal return, with $_ holding the returned collection, which
    // must accept add. Entries that are not directories on disk are ignored. A path such as
    // com/foo under a source directory gives its path relative to that directory, and it is added
    // only if contains finds no equal string.
    CtMethod getPaths = ctClass.getDeclaredMethod("getPaths");
    
    // Add the package directories of the rebel.xml sources to the returned paths
    getPaths.insertAfter(
          "RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root.toURL());"
        + "if(sources != null){"
        + "  for (int i = 0; i < sources.length; i++) {"
        + "    RebelSource source = sources[i];"
        + "    if (source instanceof UpdatableRebelSource) {"
        + "      UpdatableRebelSource jarRebelSource = (UpdatableRebelSource) source;"
        + "      jarRebelSource.checkAndReplace();"
        + "    }"
        + "    File rebelDir = source.getDir();"
        + "    VirtualFile vfsRebelDir = VFS.getChild(rebelDir.getPath());" 
        + "    Set rebelPaths = source.getAllPaths();"
        + "    for (Iterator iter = rebelPaths.iterator(); iter.hasNext();) {"
        + "      String filePath = (String) iter.next();" 
        + "      File rebelFile = new File(rebelDir, filePath);"
        + "      if(rebelFile.isDirectory()){"
        + "        VirtualFile newVF = VFS.getChild(rebelFile.getPath());" 
        + "        String newPackage = newVF.getPathNameRelativeTo(vfsRebelDir);"
        + "        if(!$_.contains(newPackage)){"
        + "          $_.add(newPackage);"
        + "        }"
        + "      }"
        + "    }"
        + "  }"
        + "}");
    
  }

}
