/*
 * Wraps the build method of Hibernate's session factory builder so that built factories can be
 * handed to WatcherUtil. The original body is copied to __build, and build is then replaced with a
 * body that times the call with a stop watch from an added static logger and delegates to __build.
 * When MonitoredResourceManager.getConf() returns a WatchableBuilder, the new body also gathers
 * the mapped class of each entity binding in metadata. It passes those classes, the builder and
 * the new SessionFactory to WatcherUtil.setBuilder.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.hibernate.WatcherUtil;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SessionFactoryBuilderImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.hibernate");
        cp.importPackage("org.hibernate.metamodel");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.hibernate");
        cp.importPackage("org.hibernate.mapping");
        cp.importPackage("java.util");
        cp.importPackage(WatchableBuilder.class.getName());
        
        // Static, so the replaced build body can use jrLogger without any instance setup; Logger
        // and LoggerFactory resolve through the packages imported above.
        ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Hibernate5\");", ctClass));
        
        // getDeclaredMethod by name throws NotFoundException when the class has no build method,
        // so processing fails for such a class.
        CtMethod buildMethod = ctClass.getDeclaredMethod("build");
        // The copy must be taken before setBody below, because setBody discards the original body
        // that __build preserves.
        CtMethod copyMethod = CtNewMethod.copy(buildMethod, "__" + buildMethod.getName(), ctClass, null);
        // The new build body calls __build by name, so the copy must already be in the class when
        // setBody compiles that source.
        ctClass.addMethod(copyMethod);
        
        // Without a registered WatchableBuilder conf (a Configuration's ReplayRecorder is one),
        // build just delegates. Otherwise the mapped classes are
        // collected before building and passed with conf and the factory to WatcherUtil. The stop
        // watch is stopped on every exit, including exceptions.
        buildMethod.setBody("{" +
                "  StopWatch sw = jrLogger.createStopWatch(\"Hibernate5#sessionFactoryBuilder\");" +
                "  try {" +
                "    Object c = " + MonitoredResourceManager.class.getName() + ".getConf();" +
                "    WatchableBuilder conf = c instanceof WatchableBuilder ? (WatchableBuilder) c : null;" +
                "    if (conf == null) {" +
                "      return " + copyMethod.getName() + "();" +
                "    }    else {" +
                "      HashSet mappedClasss = new HashSet();" +
                "      metadata.getEntityBindings();" +
                "      for (Iterator iterator = metadata.getEntityBindings().iterator(); iterator.hasNext();) {" +
                "        PersistentClass ps = (PersistentClass) iterator.next(); " +
                "        mappedClasss.add(ps.getMappedClass());" +
                "      }" +
                "      SessionFactory sf =  " + copyMethod.getName() + "();" +
                "      " + WatcherUtil.class.getName() + ".setBuilder(conf, sf, mappedClasss);" +
                "      return sf;" +
                "    }" +
                "  }  finally {" +
                "    sw.stop();" +
                "  }" +
                "}");
    }
    
}
