package org.zeroturnaround.javarebel.integration.wildfly.undertow.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UndertowDeploymentInfoServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String UNDERTOW_REGISTRY = "org.zeroturnaround.javarebel.integration.servlet.undertow.UndertowRegistry";

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The injected code names UndertowRegistry and would not compile without it, so the class is
    // left unchanged.
    if (!hasUndertowRegistryClass(cp)) {
      LoggerFactory.getLogger("Wildfly").warn("skip UndertowDeploymentInfoServiceCBP becasue UndertowRegistry is not found");
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.reflect");
    CtMethod ctMethod = ctClass.getDeclaredMethod("createServletConfig");

    // Before createServletConfig, registers each overlay ending in META-INF/resources under the
    // context path, using the path two levels up, e.g. lib/x.jar/META-INF/resources gives
    // lib/x.jar.
    ctMethod.insertBefore(
        "if (this.overlays != null) {"
        + "  java.util.ArrayList jrFiles = new java.util.ArrayList(this.overlays);"
        + "  for(int _i = 0; _i < jrFiles.size(); _i++){"
        + "    org.jboss.vfs.VirtualFile jrFile = (org.jboss.vfs.VirtualFile) jrFiles.get(_i);"
        + "    if (jrFile != null && jrFile.getPathName().endsWith(\"META-INF/resources\")) {"
        + "        org.zeroturnaround.javarebel.integration.servlet.undertow.UndertowRegistry.addWebResource(this.contextPath, jrFile.getParent().getParent().toURL());"
        + "    }"
        + "  }"
        + "}");

  }

  private static boolean hasUndertowRegistryClass(ClassPool cp) {
    return cp.getOrNull(UNDERTOW_REGISTRY) != null;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key includes whether the registry is present, so bytecode made with it is not
    // reused without it.
    return CachingPolicy.keyOnFlags(hasUndertowRegistryClass(cp));
  }
}
