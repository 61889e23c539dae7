/*
 * Rewrites a Hibernate bootstrap class with Javassist so that it remembers its constructor
 * arguments and the resources it scanned, and so that it can build a fresh session factory from
 * them. The (PersistenceUnitInfo, Map) constructor stores both arguments in added fields and
 * brackets construction with MonitoredResourceManager and WildflyScanContext calls. Those calls
 * yield the watcher that hasChanged later asks. The added __buildTarget method feeds the stored
 * arguments back into Bootstrap to get a new session factory.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.ReloadingProxyFactory;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Provides reload hook into proxy bean construction.
 * Support class-reload and scan events.
 */
public class TwoPhaseBootstrapImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// _info is added further down, so finding it means this class was already processed, and
		// returning avoids duplicate-member errors.
		if (JavassistUtil.hasDeclaredField(ctClass, "_info")) {
			return;
		}

		// These imports let the injected source strings use short names such as Map,
		// PersistenceUnitInfo and WildflyScanContext.
		cp.importPackage("java.util");
		cp.importPackage("javax.persistence.spi");
		cp.importPackage("org.hibernate.jpa");
		cp.importPackage("org.hibernate.jpa.boot.spi");
		cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate5.scan");
		cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");

		ctClass.addInterface(cp.get(ReloadingProxyFactory.Builder.class.getName()));
		ctClass.addInterface(cp.get(Watcher.class.getName()));
		ctClass.addField(CtField.make("private PersistenceUnitInfo _info;", ctClass));
		ctClass.addField(CtField.make("private Map _map;", ctClass));
		ctClass.addField(CtField.make("private " + Watcher.class.getName() + " _watcher;", ctClass));

		// Only this two-argument constructor is instrumented, and getDeclaredConstructor throws if
		// the class does not declare it.
		CtConstructor ctor = ctClass.getDeclaredConstructor(cp.get(new String[] {"javax.persistence.spi.PersistenceUnitInfo", "java.util.Map"}));
		ctor.insertAfter("_info = $1;_map = $2;");
		// The injected code runs before the original constructor body, so resources touched during
		// construction are recorded for this instance.
		ctor.insertBeforeBody("MonitoredResourceManager.beginConf(this);WildflyScanContext.create();");
		// The true flag makes this run even when the constructor throws, so endConf always follows
		// the beginConf above.
		ctor.insertAfter("_watcher = WildflyScanContext.complete();MonitoredResourceManager.endConf();", true);

		CtMethod m = ctClass.getDeclaredMethod("build");
		// The original build body survives as __build so that the new body can call it between
		// beginConf and endConf.
		ctClass.addMethod(CtNewMethod.copy(m, "__build", ctClass, null));
		m.setBody("{"
			+ "  MonitoredResourceManager.beginConf($0);"
			+ "  try {"
			+ "    return __build();"
			+ "  }"
			+ "  finally {"
			+ "    MonitoredResourceManager.endConf();"
			+ "  }"
			+ "}");

		// Add interface implementation
		ctClass.addMethod(CtMethod.make("public Object __buildTarget() {"
			+ "  MonitoredResourceManager.beginConf($0);"
			+ "  try {"
			+ "    return HibernateBuilder.getSessionFactory(Bootstrap.getEntityManagerFactoryBuilder(_info, _map).build());"
			+ "  }"
			+ "  finally {"
			+ "    MonitoredResourceManager.endConf();"
			+ "  }"
			+ "}", ctClass));

		// Delegates to the watcher taken from WildflyScanContext.complete() when the constructor
		// finished.
		ctClass.addMethod(CtMethod.make("public boolean hasChanged() {"
			+ "  return _watcher.hasChanged();"
			+ "}", ctClass));
	}

}
