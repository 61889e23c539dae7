/*
 * Patches the Dozer mapper builder so that each mapper it builds can be rebuilt when its mapping
 * files change. The original build is kept as __build and wrapped. A fresh DozerReloader collects
 * the files read during the build, the mapper is told its builder, and the reloader is stored per
 * mapper. Later the patched mapper asks jrNeedsReload, and jrReload reruns __build under the same
 * reloader and makes the new mapper the old mapper's delegate.
 */
package org.zeroturnaround.javarebel.integration.dozer.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.dozer.JrDozerBeanMapper;
import org.dozer.JrDozerBeanMapperBuilder;
import org.zeroturnaround.javarebel.integration.dozer.DozerPlugin;
import org.zeroturnaround.javarebel.integration.dozer.DozerReloader;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DozerBeanMapperBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private final Logger log = LoggerFactory.getLogger(DozerPlugin.PRODUCT_PREFIX);

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws NotFoundException, CannotCompileException {

    // builders without loadCustomMappings() are left as they are
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "loadCustomMappings")) {
      // Returns before any import, field or method is added, leaving the class untouched.
      log.info("Skipping instrumenting " + ctClass.getName() + " probably v6.1.0");
      return;
    }

    // These imports let the injected source use short names. Both the org.dozer and
    // com.github.dozermapper.core packages are imported, so the same source compiles against
    // either package layout.
    cp.importPackage("java.util");
    cp.importPackage(DozerReloader.class.getName());
    cp.importPackage("org.dozer");
    cp.importPackage("org.dozer.config");
    cp.importPackage("org.dozer.propertydescriptor");
    cp.importPackage("org.dozer.classmap.generator");
    cp.importPackage("org.dozer.factory");
    cp.importPackage("com.github.dozermapper.core");
    cp.importPackage("com.github.dozermapper.core.config");
    cp.importPackage("com.github.dozermapper.core.propertydescriptor");
    cp.importPackage("com.github.dozermapper.core.classmap.generator");
    cp.importPackage("com.github.dozermapper.core.factory");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    cp.importPackage(JrDozerBeanMapper.class.getName());
    cp.importPackage(JrDozerBeanMapperBuilder.class.getName());

    ctClass.addInterface(cp.get(JrDozerBeanMapperBuilder.class.getName()));

    // Holds each built mapper's reloader. The synchronized wrapper serialises puts from build and
    // reads from reload checks.
    ctClass.addField(CtField.make("private Map jrReloaders = Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));

    CtMethod buildMethod = ctClass.getDeclaredMethod("build");
    // The original body is kept under a new name so that both the wrapper and jrReload can rerun
    // the unpatched build.
    CtMethod orig = CtNewMethod.copy(buildMethod, "__build", ctClass, null);
    ctClass.addMethod(orig);
    // exitConfigure sits in finally so the thread slot is cleared even when __build throws. The
    // casts require the built mapper to have been patched by DozerBeanMapperCBP and this builder
    // to implement the added interface.
    buildMethod.setBody("{" +
                        "  DozerReloader reloader = new DozerReloader();" + 
                        "  reloader.enterConfigure();" +
                        "  Mapper mapper = null;" +
                        "  try {" +
                        "    mapper = __build();" +
                        "  } finally {" +
                        "    reloader.exitConfigure();" +
                        "  }" +
                        "  ((JrDozerBeanMapper)mapper).jrSetBuilder((JrDozerBeanMapperBuilder)this);" +
                        "  jrReloaders.put(mapper, reloader);" +
                        "  return mapper;" + 
                        "}");

    // URLs validated during loadFromFiles reach the reloader only because __build runs between
    // enterConfigure and exitConfigure.
    ctClass.getDeclaredMethod("loadFromFiles").instrument(CBPs.replaceMethodCall("validateURL",
        "{  $_ = $proceed($$);  " + DozerReloader.class.getName() + ".addResource($_);}"));

    // Returns null for a mapper this builder did not record.
    ctClass.addMethod(CtNewMethod.make("private DozerReloader jrGetReloader(JrDozerBeanMapper mapper) {" + 
                                       "  return (DozerReloader)jrReloaders.get(mapper);" +
                                       "}", 
                                       ctClass));

    // reset drops the old resource list before rebuilding, so the reloader then watches exactly
    // the files read by the new build. Callers keep the old mapper object, which now forwards to
    // newMapper.
    ctClass.addMethod(CtNewMethod.make("public void jrReload(JrDozerBeanMapper mapper) {" +
                                       "  DozerReloader reloader = jrGetReloader(mapper);" +
                                       "  reloader.reset();" +
                                       "  reloader.enterConfigure();" +
                                       "  try {" +
                                       "    Mapper newMapper = __build();" +
                                       "    mapper.jrSetDelegate((JrDozerBeanMapper)newMapper);" +
                                       "  } finally {" +
                                       "    reloader.exitConfigure();" +
                                       "  }" +
                                       "}",
                                       ctClass));
    // Returns false for a mapper without a recorded reloader, so such a mapper is never reloaded.
    ctClass.addMethod(CtNewMethod.make("public boolean jrNeedsReload(JrDozerBeanMapper mapper) {" +
                                       "  DozerReloader reloader = jrGetReloader(mapper);" +
                                       "  return reloader != null && reloader.needsReload();" +
                                       "}",
                                       ctClass));

  }
}
