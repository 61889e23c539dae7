/*
 * Patches DozerBeanMapper so its mappings are reloaded before use when watched mapping files
 * change. process picks a strategy by whether the class declares loadCustomMappings. In that case
 * the mapper owns a DozerReloader and reruns loadCustomMappings itself. Otherwise the mapper gains
 * a builder reference and a delegate, and getMappingProcessor asks the builder patched by
 * DozerBeanMapperBuilderCBP whether to rebuild, then forwards to the rebuilt mapper.
 */
package org.zeroturnaround.javarebel.integration.dozer.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.dozer.JrDozerBeanMapper;
import org.dozer.JrDozerBeanMapperBuilder;
import org.zeroturnaround.javarebel.integration.dozer.DozerPlugin;
import org.zeroturnaround.javarebel.integration.dozer.DozerReloader;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DozerBeanMapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Source expression for a logger named by the plugin prefix, spliced into injected code that
   * runs inside Dozer's class.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + DozerPlugin.PRODUCT_PREFIX + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "loadCustomMappings")) {
      // without DozerBeanMapper#loadCustomMappings the mapper is built by DozerBeanMapperBuilder
      patchDozer62AndLater(cp, cl, ctClass);
    } else {
      patchDozer61AndEarlier(ctClass);
    }
  }

  private void patchDozer61AndEarlier(CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    // One reloader per mapper instance, created together with the mapper.
    ctClass.addField(CtField.make("private final " + DozerReloader.class.getName() + " _dozerReloader = new " + DozerReloader.class.getName() + "();", ctClass));
    CtMethod loadMethod = ctClass.getDeclaredMethod("loadCustomMappings");
    // Reset comes before enter, so each load starts with an empty resource list and the files it
    // reads are recorded against this mapper.
    loadMethod.insertBefore("_dozerReloader.reset();_dozerReloader.enterConfigure();");
    // The true flag makes this run as a finally block, so the thread slot is cleared even if
    // loading throws.
    loadMethod.insertAfter("_dozerReloader.exitConfigure();", true);

    if (JavassistUtil.hasDeclaredMethod(ctClass, "loadFromFiles")) {
      ctClass.getDeclaredMethod("loadFromFiles").instrument(CBPs.replaceMethodCall("validateURL",
          "{  $_ = $proceed($$);  " + DozerReloader.class.getName() + ".addResource($_);}"));
    }
    // The watched files are checked each time the mapping processor is requested. A change reruns
    // loadCustomMappings, which through the hooks above resets and refills the watched list.
    ctClass.getDeclaredMethod("getMappingProcessor").insertBefore(
        "if (_dozerReloader.needsReload()) {" +
            "  " + LOG + ".info(\"Starting reloading dozer mapper. {}\", this);" +
            "  loadCustomMappings();" +
            "}"
        );
  }

  private void patchDozer62AndLater(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    cp.importPackage("org.dozer");
    cp.importPackage("org.dozer.classmap");
    cp.importPackage("com.github.dozermapper.core");
    cp.importPackage("com.github.dozermapper.core.classmap");
    cp.importPackage(JrDozerBeanMapperBuilder.class.getName());
    cp.importPackage(JrDozerBeanMapper.class.getName());

    // Volatile so that a builder or delegate set on one thread is seen by getMappingProcessor on
    // another.
    ctClass.addField(CtField.make("private volatile JrDozerBeanMapperBuilder jrBuilder;", ctClass));
    // Starts as the mapper itself, which means no rebuild has happened yet.
    ctClass.addField(CtField.make("private volatile JrDozerBeanMapper jrDelegate = (JrDozerBeanMapper)this;", ctClass));
    ctClass.addInterface(cp.get(JrDozerBeanMapper.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public void jrSetBuilder(JrDozerBeanMapperBuilder builder) {" +
                                       "  this.jrBuilder = builder;" +
                                       "}",
        ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrSetDelegate(JrDozerBeanMapper delegate) {" +
                                       "  this.jrDelegate = delegate;" +
                                       "}",
        ctClass));
    // jrBuilder is null for mappers not made by a patched builder, so they skip the check. After a
    // reload, the original mapper forwards to its delegate. That delegate came from __build, which
    // skips the wrapper, so its own jrBuilder stays null and its call goes straight to its own
    // processor.
    ctClass.getDeclaredMethod("getMappingProcessor").insertBefore(
        "if (jrBuilder != null && jrBuilder.jrNeedsReload((JrDozerBeanMapper)this)) {"+
            "  " + LOG + ".info(\"Reloading dozer mapper. {}\", this);" +
            "  jrBuilder.jrReload((JrDozerBeanMapper)this);"+
            "}" +
        "if (jrDelegate != this) {" +
            "  return ((DozerBeanMapper)jrDelegate).getMappingProcessor();"+
            "}"
        );
  }
}
