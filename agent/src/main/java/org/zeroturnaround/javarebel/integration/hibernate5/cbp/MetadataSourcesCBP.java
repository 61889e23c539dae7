/*
 * Patches a Hibernate metadata-sources class so hbm.xml mappings can be added again on reload
 * without leaving duplicate bindings. It adds a logger, a replay recorder with a setter, and three
 * maps that remember the binding produced per file, per URL external form and per resource name.
 * During a reload, addURL and addResource first remove the binding stored for that source from the
 * XML binding list and then bind again. addFile can reuse a binding cached in ReloadInfo, or
 * return early when the file is already bound and cached. addURL and addFile also register their
 * source with MonitoredResourceManager.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.io.File;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadContext;
import org.zeroturnaround.javarebel.integration.hibernate5.ReloadInfo;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class MetadataSourcesCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the injected source strings use short names such as Map, List, Logger
        // and LocalSessionFactoryBeanHelper.
        cp.importPackage("java.util");
        cp.importPackage("java.util.concurrent");
        cp.importPackage("org.hibernate.boot.jaxb.SourceType");
        cp.importPackage("org.hibernate.boot.jaxb.spi.Binding");

        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate5");
        cp.importPackage("org.zeroturnaround.javarebel.spring");

        // logger
        ctClass.addField(CtField.make("private static final Logger jrlog = LoggerFactory.getLogger(\"Hibernate\");", ctClass));

        // recorder
        ctClass.addField(CtField.make("protected transient ReplayRecorder jrRecorder;", ctClass));
        ctClass.addMethod(CtMethod.make(
                "public void __jrSetReplayRecorder(org.zeroturnaround.javarebel.hibernate.CommonReplayRecorder jrRecorder) {" +
                "  this.jrRecorder = (ReplayRecorder) jrRecorder;" +
                "}", ctClass));

        // bindings keepers
        ctClass.addField(CtField.make("private final Map jrFileBindings = new HashMap();", ctClass));
        ctClass.addField(CtField.make("private final Map jrUrlBindings = new HashMap();", ctClass));
        ctClass.addField(CtField.make("private final Map jrResourceBindings = new HashMap();", ctClass));

        // hook method calls
        ConfigurationCBP.addRecording(ctClass, ctClass.getDeclaredMethod("addDirectory"));
        // The File overload is looked up through the pool; cp.get throws NotFoundException if File
        // cannot be resolved.
        ConfigurationCBP.addRecording(ctClass, ctClass.getDeclaredMethod("addFile", new CtClass[] {cp.get(File.class.getName())}));

        // This must come after the fields are added, because the injected code is compiled against
        // this class and refers to the three maps and jrlog.
        preventDuplicateBindings(cp, ctClass);
    }

    private void preventDuplicateBindings(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
        // use the accessor method when present, otherwise the field
        String xmlBindings = JavassistUtil.hasDeclaredMethod(ctClass, "getXmlBindingsForWrite") ? "getXmlBindingsForWrite()" : "this.xmlBindings";

        CtMethod addURLMethod = ctClass.getDeclaredMethod("addURL");
        // Say a URL produced binding B at startup. On reload, B is removed here, and the original
        // body then binds again, so the list holds one entry for the URL.
        addURLMethod.insertBefore(
                "if ($1 != null) {" +
                "  " + MonitoredResourceManager.class.getName() + ".registerConf($1);" +
                "  if (" + ReloadContext.class.getName() + ".isReloading()) {" +
                "    Object b = jrUrlBindings.get($1.toExternalForm());" +
                "    if (b != null) {" +
                "      List xmlBindings = " + xmlBindings + ";" +
                "      jrlog.info(\"Removing hbm.xml metadata for '{}' for reloading.\", $1);" +
                "      xmlBindings.remove(b);" +
                "    }" +
                "  }" +
                "}");

        addURLMethod.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("bind".equals(m.getMethodName())) {
                    // The key is the URL's external form, the same key the addURL prelude looks
                    // up.
                    m.replace("$_ = $proceed($$);jrUrlBindings.put(url.toExternalForm(), $_);");
                }
            }
        });

        CtMethod addFileMethod = JavassistUtil.getDeclaredMethod(ctClass, "addFile", new Class[]{File.class});
        // The prelude sets this local and the bind replacement reads it, so the cached lookup is
        // passed from one to the other within a call.
        addFileMethod.addLocalVariable("__cachedBinding", cp.get(Object.class.getName()));
        // Outside a reload __cachedBinding stays null and bind always runs. During a reload, a
        // file already bound and cached returns this without rebinding. A file bound before but
        // not cached has its old binding removed and is bound again. A cached file not bound
        // before uses the cached binding.
        addFileMethod.insertBefore(
                skipIfFiltered(cp) + 
                "__cachedBinding = null;" +
                "if ($1 != null) {" +
                "  " + MonitoredResourceManager.class.getName() + ".registerConf($1.toURI().toURL());" +
                "  if (" + ReloadContext.class.getName() + ".isReloading()) {" +
                "    boolean hasMapping = jrFileBindings.containsKey($1);" +
                "    __cachedBinding = " + ReloadInfo.class.getName() + ".getCachedMapping($1);" +
                "    if (__cachedBinding != null && hasMapping) {" +
                "      jrlog.info(\"Mapping file '{}' is up to date.\", $1);" +
                "      return this;" +
                "    }" +
                "    if (hasMapping) {" +
                "      xmlBindings.remove(jrFileBindings.get($1));" +
                "      jrlog.info(\"Removing hbm.xml metadata for '{}' for reloading.\", $1);" +
                "    }" +
                "  }" +
                "}");

        addFileMethod.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("bind".equals(m.getMethodName())) {
                    // The binding, new or cached, goes into jrFileBindings so a later reload can
                    // find it; only a freshly bound one is written to the ReloadInfo cache.
                    m.replace("org.hibernate.boot.jaxb.spi.Binding binding = (org.hibernate.boot.jaxb.spi.Binding) __cachedBinding;" +
                            "if (binding == null) {" +
                            "  binding = $proceed($$);" +
                            "  " + ReloadInfo.class.getName() + ".putCachedMapping(file, binding);" +
                            "}" +
                            "else {" +
                            "  jrlog.info(\"Using cached hbm.xml for '{}'.\", $1);" +
                            "}" +
                            "jrFileBindings.put(file, binding);" +
                            "$_ = binding;");
                }
            }
        });

        CtMethod addResouceMethod = JavassistUtil.getDeclaredMethod(ctClass, "addResource", new Class[]{String.class});
        // This follows the addURL pattern, keyed by resource name, but does not register the
        // source with MonitoredResourceManager.
        addResouceMethod.insertBefore(
                "if ($1 != null && " + ReloadContext.class.getName() + ".isReloading()) {" +
                "  Object b = jrResourceBindings.get($1);" +
                "  if (b != null) {" +
                "    List xmlBindings = " + xmlBindings + ";" +
                "    jrlog.info(\"Removing hbm.xml metadata for '{}' for reloading.\", $1);" +
                "    xmlBindings.remove(b);" +
                "  }" +
                "}");

        addResouceMethod.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("bind".equals(m.getMethodName())) {
                    m.replace("$_ = $proceed($$);jrResourceBindings.put(name, $_);");
                }
            }
        });
    }

    /**
     * When the helper class is absent from the pool, no check is emitted, so the injected source
     * never names a class it cannot resolve. Otherwise a file the helper rejects returns $0 before
     * any other work.
     */
    private String skipIfFiltered(ClassPool cp) {
        if (cp.getOrNull("org.zeroturnaround.javarebel.spring.LocalSessionFactoryBeanHelper") == null) {
            return ""; 
        }
        return "if (!LocalSessionFactoryBeanHelper.accept($1)) { " +
               "  return $0; " + 
               "}";
    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        // The generated addFile code depends on whether the helper class resolves, so the cache
        // key includes that class.
        return CachingPolicy.keyOnClasses(cp, new String[]{"org.zeroturnaround.javarebel.spring.LocalSessionFactoryBeanHelper"});
    }

}
