/*
 * Prepends a check to ClasspathManager.findLocalClassImpl, so that before the normal bundle search
 * the owning class loader's already-loaded class, or a reloadable class from the integration
 * factory, is returned if one exists.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * instruments org.eclipse.osgi.baseadaptor.loader.ClasspathManager
 */
public class EquinoxClassPathManagerClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getMethod("findLocalClassImpl", "(Ljava/lang/String;[Lorg/eclipse/osgi/baseadaptor/hooks/ClassLoadingStatsHook;)Ljava/lang/Class;");
    // Both checks run while holding the class loader's monitor; $1 is the class name. If both
    // yield null, control falls through to the method's own body.
    m.insertBefore( "{" +
        "   synchronized (classloader) {" +
        "      Class result =" +
        "        classloader.publicFindLoaded($1);" +
        "      if (result != null)" +
        "        return result;" +
        "      result = " +
        "         org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
        "          .findReloadableClass((ClassLoader) classloader, $1);" +
        "      if (result != null)" +
        "        return result;" +
        "    }" +
        "}"
        );
  }

}
