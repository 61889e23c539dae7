/*
 * Rewrites a resource pattern resolver so that classpath scanning cooperates with class reloading.
 * process first adds a static jrLogger field, which later injected code uses, and then runs five
 * passes in a fixed order. The first pass records the root path, root resource and scan helper in
 * extra locals of findPathMatchingResources and filters results before they are added. The second
 * skips jar and non-file VFS scans while JrScannerManager reports scanning. The third records
 * scanned directories and, during reload, scans only changed paths. The fourth caches directory
 * listings and class loader getResources results. The fifth wraps URL resources together with the
 * path that was requested.
 */
package org.zeroturnaround.javarebel.integration.spring.core.cbp;

import org.springframework.core.annotation.JrScannerManager;
import org.springframework.core.JrSingleClassScanUtil;
import org.springframework.core.io.Resource;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.core.PathMatchingResourcePatternResolverUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.spring.orm.helpers.ResourceWrapper;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;
import org.zeroturnaround.javarebel.support.ScanHelper;

/**
 * Filters out JARs from classpath scanning. 
 */
public class PathMatchingResourcePatternResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("org.springframework.core.annotation");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.core");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.core");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // Importing the class name lets the injected code refer to it simply as JrScannerManager.
    cp.importPackage(JrScannerManager.class.getName());
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring\");", ctClass));
    processClassPathScanning(cp, ctClass);
    disableJarScanning(cp, ctClass);
    // registerScannedDirs must run before addCaching. addCaching copies retrieveMatchingFiles into
    // _retrieveMatchingFiles, so the copy carries the directory registration and changed-path
    // logic, which then run inside the enter/exit scan-directory bracket.
    registerScannedDirs(ctClass);
    addCaching(ctClass);
    wrapForORM(cp, ctClass);
  }

  /**
   * Patching of the following methods in Spring:
   *  - PathMatchingResourcePatternResolver.doFindAllClassPathResources()
   *                                       .findAllClassPathResources()
   */
  private void wrapForORM(ClassPool cp, CtClass ctClass) throws Exception {
    // Either doFindAllClassPathResources or findAllClassPathResources must be declared, because
    // the result is used without a further check.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "doFindAllClassPathResources");
    if (m == null) {
      m = JavassistUtil.getDeclaredMethod(ctClass, "findAllClassPathResources");
    }
    // __path starts as the method's first argument and is updated to each getResources or
    // getSystemResources argument, so every converted URL is wrapped with the path most recently
    // requested.
    m.addLocalVariable("__path", cp.get(String.class.getName()));
    m.insertBefore("__path = $1;");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("convertClassLoaderURL".equals(m.getMethodName())) {
          // The converted resource is wrapped together with the resolver's class loader and the
          // current __path, then cast back to Resource.
          m.replace("$_ = (Resource)" + ResourceWrapper.class.getName() + ".wrap($proceed($$), getClassLoader(), __path);");
        } else if ("getResources".equals(m.getMethodName()) || "getSystemResources".equals(m.getMethodName())) {
          m.replace("__path = $1;$_ = $proceed($$);");
        }
      }
    });
  }

  /*
   * Apply rebel-provided filtering to the resources found by class path scanning
   */
  private void processClassPathScanning(ClassPool cp, CtClass ctClass) throws Exception {
    // Checked up front so the isJarResource branch below records the root resource only on classes
    // that lack resolveRootDirResource.
    boolean hasResolveMethod = JavassistUtil.hasDeclaredMethod(ctClass, "resolveRootDirResource");
    try {
      CtMethod m = ctClass.getDeclaredMethod("findPathMatchingResources");
      // Locals added by Javassist are not initialized, so all three are set to null at method
      // entry before any injected code reads them.
      m.addLocalVariable("_rootDirPath", cp.get(String.class.getName()));
      m.addLocalVariable("_rootResource", cp.get(Resource.class.getName()));
      m.addLocalVariable("_scanHelper", cp.get(ScanHelper.class.getName()));
      m.insertBefore("_rootDirPath = null;" +
                           "_rootResource = null;" +
                           "_scanHelper = null;");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // The root directory path is derived from the pattern passed to getResources, and the
          // scan helper is looked up for that class loader and root path.
          if ("getResources".equals(m.getMethodName())) {
            // Set rootDirPath
            m.replace("$_ = $proceed($$);" +
                      "_rootDirPath = " + PathMatchingResourcePatternResolverUtil.class.getName() + ".getRootDirPath($1);" +
                          "_scanHelper = "+JrSingleClassScanUtil.class.getName()+".getScanHelper(getClassLoader(), _rootDirPath);");
          } else if ("findMatchingResources".equals(m.getMethodName())) {
            // Overloads take either a URL or a resource. For example, a signature starting
            // "(Ljava/net/URL;" uses $1 directly, and any other signature calls $1.getURL().
            String urlSource = m.getSignature().startsWith("(Ljava/net/URL;") ? "$1" : "$1.getURL()";
            // Remember scanned URL
            m.replace("$_ = $proceed($$);" +
                      "java.net.URL url = " + urlSource + ";" +
                      "JrScannerManager.scannedDirUrl(url);"); // for vfs spring
          } else if ("resolveRootDirResource".equals(m.getMethodName())) {
            // remember the root resource
            m.replace("$_ = $proceed($$);_rootResource = $_;");
          } else if (!hasResolveMethod && "isJarResource".equals(m.getMethodName())) {
            // remember the root resource when resolveRootDirResource is absent
            m.replace("$_ = $proceed($$);_rootResource = $1;");
          } else if ("addAll".equals(m.getMethodName())) {
            // exclude-by-class and exclude-by-package filtering
            m.replace("$_ = $proceed(" + PathMatchingResourcePatternResolverUtil.class.getName() + ".filter(_scanHelper, _rootResource, _rootDirPath, $1));");
          }
        }
        // remember a newly created root resource
        public void edit(NewExpr e) throws CannotCompileException {
          // This is a suffix match on the class name, so any created class whose name ends in
          // UrlResource becomes the current root resource.
          if (e.getClassName().endsWith("UrlResource")) {
            e.replace("$_ = $proceed($$);_rootResource = $_;");
          }
        }
      });
    } catch (NotFoundException e) {
      // method not present
    }
  }

  /*
   * Skip jar file scanning if we scan classes.
   */
  private void disableJarScanning(ClassPool cp, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");

    try {
      // While scanning is active, jar scanning returns an empty set before doing any work; the log
      // message prints the second argument and then the first.
      ctClass.getDeclaredMethod("doFindPathMatchingJarResources")
             .insertBefore("if (JrScannerManager.isScanning()) {" +
                           "  jrLogger.info(\"Skipping annotation scan for '{}' in {}\", $2, $1);" +
                           "  return Collections.EMPTY_SET;" +
                           "}");
    } catch (NotFoundException e) {
      // method not present
    }

    // hack for tests
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      try {
        ctClass.getDeclaredField("newJarFile");
        ctClass.getDeclaredMethod("doFindPathMatchingJarResources").instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if ("getJarFile".equals(m.getMethodName())) {
              String code = "$_ = $proceed($$);" +
                            "String p = $_.getClass().getPackage().getName();" +
                            "if (p.startsWith(\"java.\") || p.startsWith(\"sun.net.\")) {" +
                            "  newJarFile = true;" +
                            "}";
              m.replace(code);
            }
          }
        });
      } catch (NotFoundException e) {
        // Failures here are only logged, so the remaining passes still run.
        LoggerFactory.getLogger("Spring").info("hack close skipped: {}", e.getMessage());
      } catch (Exception e) {
        LoggerFactory.getLogger("Spring").info("hack close failed: {}", e.getMessage(), e);
      }
    }

    try {
      cp.importPackage("org.zeroturnaround.javarebel.support");
      ctClass.getDeclaredMethod("findPathMatchingResources").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Only findMatchingResources calls on the VFS delegate class are affected. File URLs are
          // still scanned, while other URLs are skipped during scanning, and a null result means
          // the original call proceeds.
          if ("findMatchingResources".equals(m.getMethodName()) &&
              "org.springframework.core.io.support.PathMatchingResourcePatternResolver$VfsResourceMatchingDelegate".equals(m.getClassName())) {
            String urlSource = m.getSignature().startsWith("(Ljava/net/URL;") ? "$1" : "$1.getURL()";
            m.replace("Collection result = null;" +
                      "if (JrScannerManager.isScanning() && !org.zeroturnaround.javarebel.support.ResourceUtils.isFileURL(" + urlSource + ")) {" +
                      "  jrLogger.info(\"Skipping annotation scan for '{}' in {}\", $2, $1);" +
                      "  result = Collections.EMPTY_SET;" +
                      "}" +
                      "if (result == null) {" +
                      "  result = $proceed($$);" +
                      "}" +
                      "$_ = result;");
          }
        }
      });
    } catch (NotFoundException e) {
      // method not present
    }
  }

  /*
   * Caches results from scanning classes and directories.
   */
  private void addCaching(CtClass ctClass) throws Exception {
    // FileSystemResource caching via retrieveMatchingFiles
    if (JavassistUtil.hasDeclaredMethod(ctClass, "retrieveMatchingFiles")) {
      // The original method is kept as _retrieveMatchingFiles and its body replaced. When canHave
      // is false it returns an empty set without scanning, and the finally block runs
      // exitScanDirectory on both return paths and on exceptions.
      CtMethod m = ctClass.getDeclaredMethod("retrieveMatchingFiles");
      CtMethod copy = CtNewMethod.copy(m, "_retrieveMatchingFiles", ctClass, null);
      ctClass.addMethod(copy);
      m.setBody("{" +
        "  " + JrSingleClassScanUtil.class.getName() + ".enterScanDirectory($1);" +
        "  try {" +
        "    if (!"+JrSingleClassScanUtil.class.getName()+".canHave())" +
        "      return Collections.EMPTY_SET;" +
        "    return _retrieveMatchingFiles($1, $2);" +
        "  }" +
        "  finally {" +
        "    " + JrSingleClassScanUtil.class.getName() + ".exitScanDirectory();" +
        "  }" +
        "}");
    }
    // FileSystemResource caching via doRetrieveMatchingFiles
    if (JavassistUtil.hasDeclaredMethod(ctClass, "doRetrieveMatchingFiles")) {
      CtMethod m = ctClass.getDeclaredMethod("doRetrieveMatchingFiles");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Each listing produced inside doRetrieveMatchingFiles, from calls named listFiles or
          // listDirectory, is passed to addScanned after the original call.
          if ("listFiles".equals(m.getMethodName()) || "listDirectory".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);" +
                "" + JrSingleClassScanUtil.class.getName() + ".addScanned($_);");
          }
        }
      });
    }

    // Resource caching
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "doFindAllClassPathResources");
    if (m == null) {
      m = JavassistUtil.getDeclaredMethod(ctClass, "findAllClassPathResources");
    }
    // $0 is the receiver and $1 the resource name. A cached Enumeration is returned when one
    // exists; otherwise the live result is passed to cacheResourceURLs, and whatever that returns
    // is used.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getResources".equals(m.getMethodName())) {
          m.replace(
            "Enumeration result = " + JrSingleClassScanUtil.class.getName() + ".getCachedResourceURLs($0, $1);" +
            "if (result == null) {" +
            "  result = " + JrSingleClassScanUtil.class.getName() + ".cacheResourceURLs($0, $1, $proceed($$));" +
            "}" +
            "$_ = result;"
          );
        }
      }
    });
  }

  private void registerScannedDirs(CtClass ctClass) throws Exception {
    // while reloading, only added or changed paths are scanned
    if (JavassistUtil.hasDeclaredMethod(ctClass, "retrieveMatchingFiles")) {
      CtMethod method = ctClass.getDeclaredMethod("retrieveMatchingFiles");
      // The directory is recorded only after a normal return, and only if it exists, is a
      // directory and is readable.
      method.insertAfter("if ($1.exists() && $1.isDirectory() && $1.canRead()) {" +
                         "  JrScannerManager.scannedDir($1);" +
                         "}");
      method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("doRetrieveMatchingFiles".equals(m.getMethodName())) {
          // During reload, each added or changed relative path under directory $2 is joined to it
          // and its separators are turned into "/" before matching against pattern $1. Matches are
          // added to set $3; for example, "a/B.class" under "/x" is matched as "/x/a/B.class". A
          // null set logs and falls back to the full walk.
          m.replace(
                    "if (" + SpringReloadInfo.class.getName() + ".isReloading()) {" +
                    "  Set se = JrScannerManager.getAddedOrChangedPaths($2);" +
                    "  if (se != null) {" +
                    "    for (Iterator i = se.iterator(); i.hasNext(); ) {" +
                    "      String s = (String) i.next();" +
                    "      File content = new File($2, s);" +
                    "      String currPath = StringUtils.replace(content.getAbsolutePath(), File.separator, \"/\");" +
                    "      if (getPathMatcher().match($1, currPath)) {" +    
                    "        $3.add(content);" +
                    "      }" +
                    "    }" +
                    "  } else {" +
                    "    jrLogger.info(\"No changed paths from rebel for {}\", $2);" +
                    "    $_ = $proceed($$);" + 
                    "  }" +
                    "} else {" +
                    "  $_ = $proceed($$);" + 
                    "}" 
            );
          }
        }
      });
    } else if (JavassistUtil.hasDeclaredMethod(ctClass, "doFindPathMatchingFileResources")) {
      // while reloading, only added or changed paths are walked
      CtMethod method = ctClass.getDeclaredMethod("doFindPathMatchingFileResources");
      // Every call named walk is replaced. During reload, the stream of changed paths stands in
      // for the walk, and only a null stream falls back to recording the path and walking. Outside
      // reload, the path is always recorded before walking.
      method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("walk".equals(m.getMethodName())) {
            m.replace(
                      "if (" + SpringReloadInfo.class.getName() + ".isReloading()) {" +
                      "  $_ = JrScannerManager.getAddedOrChangedPathsStream($1);" +
                      "  if ($_ == null) {" + 
                      "    jrLogger.info(\"No changed paths from rebel for {}\", $1);" +
                      "    JrScannerManager.scannedPath($1);" +
                      "    $_ = $proceed($$);" + 
                      "  }" +
                      "} else {" +
                      "  JrScannerManager.scannedPath($1);" +
                      "  $_ = $proceed($$);" + 
                      "}" 
              );
            }
          }
      });
    } 
  }
}
