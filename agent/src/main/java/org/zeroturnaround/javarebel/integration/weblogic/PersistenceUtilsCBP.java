/*
 * After the original getApplicationRoots has built its File array, the injected code asks the
 * integration factory for extra URLs for the first argument. It then returns a longer array with
 * those URLs, turned into files, at the end. When the factory returns null or an empty array, the
 * original result is returned untouched. If the class does not declare the method, it is left
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PersistenceUtilsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader ccl, CtClass ctClass) throws Exception {

    // These imports let the injected code use IntegrationFactory, File and URL by short name.
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("java.io");
    classPool.importPackage("java.net");

    try {
      // Appends the rebel URLs as files to the application roots; $3 selects canonical files
      CtMethod method = ctClass.getDeclaredMethod("getApplicationRoots");
      // For example, two original roots and three URLs give a five-element array, with the
      // originals at 0 and 1 and the URL files at 2 to 4. getFile keeps only the URL's path part,
      // and getCanonicalFile can throw IOException.
      method.insertAfter("URL[] rebelUrls = IntegrationFactory.getInstance().getRebelURLs($1, true);" +
                         "if (rebelUrls != null && rebelUrls.length > 0) {" +
                         "  File[] origFiles = $_;" +
                         "  File[] newFiles = new File[origFiles.length + rebelUrls.length];" +
                         "  System.arraycopy(origFiles, 0, newFiles, 0, origFiles.length);" +
                         "  for (int i = 0; i < rebelUrls.length; i++) {" +
                         "    File f = new File(rebelUrls[i].getFile());" +
                         "    if ($3) {" +
                         "      newFiles[origFiles.length + i] = f.getCanonicalFile();" +
                         "    } else {" +
                         "      newFiles[origFiles.length + i] = f;" +
                         "    }" +
                         "  }" +
                         "  $_ = newFiles;" +
                         "}");
    }
    catch (NotFoundException e) {

    }


  }

}
