/*
 * Rewrites the deployment archivist so that annotation scanning of an EJB module can be run again
 * later. The readAnnotations wrapper stores its arguments in a per-thread map. While that wrapper
 * runs, the processAnnotations wrapper hands the archivist and that map to any EjbBundleDescriptor
 * through jrSetArchivist. The added rereadAnnotations method replays the original scan from such a
 * map with a per-thread flag set, which makes processAnnotations use the descriptor's own class
 * loader. Which signatures get patched depends on which archive type the class pool can resolve.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.glassfish.GlassFishPlugin;

public class ArchivistCBP extends JavassistClassBytecodeProcessor{
  /**
   * Keys of the map that readAnnotations fills and rereadAnnotations reads back; both sides must
   * use the same keys.
   */
  private static final String ARCHIVE = "ARCHIVE";
  private static final String ROOT_DEPLOYMENT = "ROOT_DEPLOYMENT";
  private static final String EXTENSIONS = "EXTENSIONS";
  
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    
    // Holds the argument map only while a readAnnotations wrapper runs on the current thread, and
    // is null at all other times.
    CtField f = new CtField(cp.get(ThreadLocal.class.getName()), "__context", ctClass);
    ctClass.addField(f, "new ThreadLocal();");
    
    // Set to TRUE only while rereadAnnotations runs on this thread; processAnnotations checks it
    // before it swaps class loaders.
    f = new CtField(cp.get(ThreadLocal.class.getName()), "__reread", ctClass);
    ctClass.addField(f, "new ThreadLocal();");
    
    boolean handled = false;

    // The newer archive API is tried first; once ReadableArchive resolves, the older branch is
    // skipped even if AbstractArchive exists too.
    try {
      // GF3
      cp.get("org.glassfish.api.deployment.archive.ReadableArchive");
      processGf3(cp, ctClass);
      handled = true;
    } catch (NotFoundException e) {}
    
    if (!handled) {
      try {
        // GF2
        cp.get("com.sun.enterprise.deployment.deploy.shared.AbstractArchive");
        processGf2(cp, ctClass);
        handled = true;
      } catch (NotFoundException e) {}
    }
    
    // If neither archive type resolves, a no-op rereadAnnotations is still added, so the method
    // exists on every processed archivist.
    if (!handled) {
      CtMethod reread = CtNewMethod.make("public void rereadAnnotations(Map archivistData) {}", ctClass);
      ctClass.addMethod(reread);
    }
  }

  private void processGf3(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("com.sun.enterprise.deployment");
    
    CtMethod readAnnotations = ctClass.getDeclaredMethod("readAnnotations", cp.get(
      new String[] {
        "org.glassfish.api.deployment.archive.ReadableArchive",
        "com.sun.enterprise.deployment.RootDeploymentDescriptor",
        Map.class.getName()
      }
    ));
    
    // The original body is copied to __readAnnotations and the original method is then given a
    // wrapper body, so existing callers still come in through the old name.
    CtMethod newReadAnnotations = CtNewMethod.copy(readAnnotations, "__readAnnotations", ctClass, null);
    ctClass.addMethod(newReadAnnotations);
    
    // Clearing __context in finally keeps the captured map from reaching later calls on the same
    // thread, even when the scan throws.
    String wrapper =
      "{" +
      "  Map m = new HashMap();" +
      "  m.put(\""+ARCHIVE+"\", $1);" +
      "  m.put(\""+ROOT_DEPLOYMENT+"\", $2);" +
      "  m.put(\""+EXTENSIONS+"\", $3);" +
      "  __context.set(m);" +
      "  try {" +
      "    return __readAnnotations($$);" +
      "  } finally { " +
      "    __context.set(null);" +
      "  }" +
      "}";
    
    readAnnotations.setBody(wrapper);
    
    // Calls the copied original directly and not through the wrapper, so this call does not set
    // __context; the casts assume the map has the layout the wrapper above stores.
    CtMethod reread = CtNewMethod.make("public void rereadAnnotations(Map archivistData) {" +
      "  __reread.set(Boolean.TRUE);" +
      "  try {" +
      "    __readAnnotations(" +
      "      (org.glassfish.api.deployment.archive.ReadableArchive) archivistData.get(\""+ARCHIVE+"\")," +
      "      (com.sun.enterprise.deployment.RootDeploymentDescriptor) archivistData.get(\""+ROOT_DEPLOYMENT+"\")," +
      "      (Map) archivistData.get(\""+EXTENSIONS+"\")" +
      "    );" +
      "  } finally {" +
      "    __reread.set(null);" +
      "  }" +
      "}"
      , ctClass
    );
    
    ctClass.addMethod(reread);
    
    CtMethod processAnnotations = ctClass.getDeclaredMethod("processAnnotations", cp.get(
      new String[] {
        "com.sun.enterprise.deployment.RootDeploymentDescriptor",
        "com.sun.enterprise.deployment.annotation.impl.ModuleScanner",
        "org.glassfish.api.deployment.archive.ReadableArchive"
      }
    ));
    
    CtMethod newProcessAnnotations = CtNewMethod.copy(processAnnotations, "__processAnnotations", ctClass, null);
    ctClass.addMethod(newProcessAnnotations);
    
    // When a readAnnotations wrapper is active on this thread, the descriptor receives this
    // archivist and the captured arguments through a reflective lookup by name; any reflection
    // failure propagates out of processAnnotations.
    wrapper =
      "{" +
      "  Map map = (Map)__context.get();" +
      "  if (map != null && $1 instanceof EjbBundleDescriptor) {" +
      "    Method m = $1.getClass().getMethod(\""+GlassFishPlugin.JR_SET_ARCHIVIST+"\", new Class[] {" +
      "      com.sun.enterprise.deployment.archivist.Archivist.class," +
      "      Map.class" +
      "    });" +
      "    m.invoke($1, new Object[] {" +
      "      this, map" +
      "    });" +
      "  }" +
      "  ClassLoader origLoader = this.classLoader;" +
      "  if (__reread.get() != null && $1 instanceof EjbBundleDescriptor && $1.getClassLoader() != null) {" +
      "    this.classLoader = $1.getClassLoader();" +
      "  }" +
      "  try {" +
      "    return __processAnnotations($$);" +
      "  } finally { " +
      "     this.classLoader = origLoader;" +
      "  }" +
      "}";
    
    // During a reread, the archivist's classLoader field is replaced by the descriptor's loader,
    // if it has one, and restored in finally so that later scans use the original loader.
    processAnnotations.setBody(wrapper);
  }

  /**
   * Applies the same scheme to the older archive API, whose readAnnotations takes only an archive
   * and a bundle descriptor, so the map has no EXTENSIONS entry.
   */
  private void processGf2(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.deployment.deploy.shared");
    
    CtMethod readAnnotations = ctClass.getDeclaredMethod("readAnnotations", cp.get(
      new String[] {
        "com.sun.enterprise.deployment.deploy.shared.AbstractArchive",
        "com.sun.enterprise.deployment.BundleDescriptor"
      }
    ));
    
    CtMethod newReadAnnotations = CtNewMethod.copy(readAnnotations, "__readAnnotations", ctClass, null);
    ctClass.addMethod(newReadAnnotations);
    
    String wrapper =
      "{" +
      "  Map m = new HashMap();" +
      "  m.put(\""+ARCHIVE+"\", $1);" +
      "  m.put(\""+ROOT_DEPLOYMENT+"\", $2);" +
      "  __context.set(m);" +
      "  try {" +
      "    return __readAnnotations($$);" +
      "  } finally { " +
      "    __context.set(null);" +
      "  }" +
      "}";
    
    readAnnotations.setBody(wrapper);
    
    // After the replay, reopens the application's generated XML directory, finds the module's
    // embedded archive by its URI and writes the deployment descriptors into it; this step sits
    // outside the try, so it is skipped if the scan throws.
    CtMethod reread = CtNewMethod.make("public void rereadAnnotations(Map archivistData) {" +
      "  __reread.set(Boolean.TRUE);" +
      "  try {" +
      "    __readAnnotations(" +
      "      (AbstractArchive) archivistData.get(\""+ARCHIVE+"\")," +
      "      (BundleDescriptor) archivistData.get(\""+ROOT_DEPLOYMENT+"\")" +
      "    );" +
      "  } finally {" +
      "    __reread.set(null);" +
      "  }" +
      "  BundleDescriptor bd = (BundleDescriptor) archivistData.get(\""+ROOT_DEPLOYMENT+"\");" +
      "  FileArchive appArchive = new FileArchive();" +
      "  appArchive.open(bd.getApplication().getGeneratedXMLDirectory());" +
      "  AbstractArchive a = appArchive.getEmbeddedArchive(bd.getModuleDescriptor().getArchiveUri());" +
      "  writeDeploymentDescriptors(a);" +
      "}"
      , ctClass
    );
    
    ctClass.addMethod(reread);
    
    CtMethod processAnnotations = ctClass.getDeclaredMethod("processAnnotations", cp.get(
      new String[] {
        "com.sun.enterprise.deployment.BundleDescriptor",
        "com.sun.enterprise.deployment.deploy.shared.AbstractArchive"
      }
    ));
    
    CtMethod newProcessAnnotations = CtNewMethod.copy(processAnnotations, "__processAnnotations", ctClass, null);
    ctClass.addMethod(newProcessAnnotations);
    
    // Same as the newer wrapper, except that finally also calls setFullFlag(false) on the
    // descriptor, on every call, whether or not a reread is under way.
    wrapper =
      "{" +
      "  Map map = (Map)__context.get();" +
      "  if (map != null && $1 instanceof com.sun.enterprise.deployment.EjbBundleDescriptor) {" +
      "    Method m = $1.getClass().getMethod(\""+GlassFishPlugin.JR_SET_ARCHIVIST+"\", new Class[] {" +
      "      com.sun.enterprise.deployment.archivist.Archivist.class," +
      "      Map.class" +
      "    });" +
      "    m.invoke($1, new Object[] {" +
      "      this, map" +
      "    });" +
      "  }" +
      "  ClassLoader origLoader = this.classLoader;" +
      "  if (__reread.get() != null && $1 instanceof EjbBundleDescriptor && $1.getClassLoader() != null) {" +
      "    this.classLoader = $1.getClassLoader();" +
      "  }" +
      "  try {" +
      "    return __processAnnotations($$);" +
      "  } finally { " +
      "     this.classLoader = origLoader;" +
      "     $1.setFullFlag(false);" +
      "  }" +
      "}";
    
    processAnnotations.setBody(wrapper);
  }

}
