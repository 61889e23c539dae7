/*
 * Rewrites Jasper's JspServlet.serviceJspFile as the class loads. The original body is kept under
 * the name _serviceJspFile, and a new body wraps a call to it. When TldCache is visible to the
 * class pool, the new body first checks whether any tag library directory watched through
 * ExplodedTagLibraryUtil has changed. If one has, it rescans the TLDs and pushes the fresh maps
 * into the cache through TldCacheUpdate. A JspRemovedError from the first call makes the wrapper
 * call the original body once more.
 */
package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.jasper.JasperPlugin;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.ExplodedTagLibraryUtil;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.RebelServletContextHolder;
import org.zeroturnaround.javarebel.integration.jasper.tagfile.TldCacheUpdate;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JspServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      try {
        CtMethod origMethod = ctClass.getDeclaredMethod("serviceJspFile");
        // The copy keeps the original logic callable after setBody below replaces the original
        // method's body.
        CtMethod copyMethod = CtNewMethod.copy(origMethod, "_serviceJspFile", ctClass, null);

        ctClass.addMethod(copyMethod);

        /*
         * These are used by the 'update tag library if any jars changed' method.
         */
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.apache.jasper.servlet.TldScanner");
        cp.importPackage("org.apache.jasper.compiler.TldCache");
        cp.importPackage("org.apache.jasper.Constants");
        cp.importPackage("java.io.IOException");
        cp.importPackage("org.xml.sax.SAXException");
        cp.importPackage(TldCacheUpdate.class.getName());
        cp.importPackage(RebelServletContextHolder.class.getName());
        cp.importPackage(ExplodedTagLibraryUtil.class.getName());

        // Imports the packages used in the signature of service, so that short names such as
        // ServletException in the injected source resolve when Javassist compiles it.
        JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("service"));

        // Rebuilds the TLD maps only when a watched directory reports a change. A missing
        // XML-validation init parameter parses as false. A missing block-external parameter is
        // treated as true. Scan IOException and SAXException are wrapped in ServletException.
        String rescanTLDs = "{" +
            "  if (ExplodedTagLibraryUtil.getInstance(this.context).isOutdated()) {" +
            "    TldCache cache = TldCache.getInstance(this.context);" +
            "    boolean validate = Boolean.parseBoolean(" +
            "        this.context.getInitParameter(Constants.XML_VALIDATION_TLD_INIT_PARAM));" +
            "    String blockExternalString = this.context.getInitParameter(Constants.XML_BLOCK_EXTERNAL_INIT_PARAM);" +
            "    boolean blockExternal;" +
            "    if (blockExternalString == null) {" +
            "      blockExternal = true;" +
            "    } else {" +
            "      blockExternal = Boolean.parseBoolean(blockExternalString);" +
            "    }" +
            "    " +
            "    TldScanner scanner = new TldScanner(this.context, true, validate, blockExternal);" +
            "    try {" +
            "      scanner.scan();" +
            "    }" +
            "    catch (IOException e) {" +
            "      throw new ServletException(e);" +
            "    }" +
            "    catch (SAXException e) {" +
            "      throw new ServletException(e);" +
            "    }" +
            "    " +
            "    ((TldCacheUpdate)cache).jrUpdateCache(" +
            "        (Object) this.context," +
            "        scanner.getUriTldResourcePathMap()," +
            "        scanner.getTldResourcePathTaglibXmlMap());" +
            "  }" +
            "}";
        // The rescan block refers to TldCache by name and would not compile where that class is
        // absent, so it is left out when the class pool lacks it. Any exception thrown while
        // rescanning is logged and swallowed, so the page request still goes ahead.
        String doRescanAndCatch = doesTldCacheExist(cp) ? "try {" + "  " + rescanTLDs + "}" + "catch (Exception e) {" +
                "  LoggerFactory.getLogger(\"" + JasperPlugin.LOGGER_ID + "\").error(\"Failure when rescanning TLDs: \", e);" +
                "}" : "";

        // $$ forwards every original argument. If the first call throws JspRemovedError, the
        // original body runs a second time, and an error from that second call is not caught.
        origMethod.setBody("{" +
            "  try {" +
            doRescanAndCatch +
            "    _serviceJspFile($$);" +
            "  }" +
            "  catch (" + JspRemovedError.class.getName() + " e) {" +
            "    _serviceJspFile($$);" +
            "  }" +
            "}");

      } catch (NotFoundException ex) {
        //ignore
      }
  }

  private boolean doesTldCacheExist(ClassPool cp){
    return JavassistUtil.hasClass(cp, "org.apache.jasper.compiler.TldCache");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{"org.apache.jasper.compiler.TldCache"});
  }

}
