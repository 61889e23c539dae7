package org.zeroturnaround.javarebel.integration.wildfly.undertow.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebParsingDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("java.io");

    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only openStream calls inside deploy are replaced.
        if ("openStream".equals(m.getMethodName())) {
          // Two levels up from WEB-INF/web.xml is the WAR root. The first source that accepts
          // WEB-INF/web.xml and has that file wins; with no sources or no such file, the original
          // stream is opened.
          m.replace(
            // Take web.xml from rebel sources unless a liferay-web.xml exists
              "VirtualFile virtualWarRoot = webXml.getParent().getParent();" +
                  "RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(VFSUtils.getPhysicalURL(virtualWarRoot));" +
                  "if (sources != null && !webXml.getChild(\"../liferay-web.xml\").exists()) {" +
                  "  for (int i = 0; i < sources.length; i++) {" +
                  "    RebelSource rs = sources[i];" +
                  "    if (rs.acceptPath(\"WEB-INF/web.xml\")) {" +
                  "      File f = new File(rs.getDir(), \"WEB-INF/web.xml\");" +
                  "      if (f.exists()) {" +
                  "        LoggerFactory.getLogger(\"Undertow\").info(\"Using web.xml from rebel sources: {}\", f.getAbsolutePath());" +
                  "        $_ = new FileInputStream(f);" +
                  "        break;" +
                  "      }" +
                  "    }" +
                  "  }" +
                  "}" +
                  "if ($_ == null) {" +
                  "  $_ = $proceed($$);" +
                  "}");
        }
      }
    });
  }

}
