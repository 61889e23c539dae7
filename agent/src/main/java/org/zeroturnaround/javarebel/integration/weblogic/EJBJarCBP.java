/*
 * Injects code at the start of two WebLogic EJBJar constructors. The code logs their arguments
 * when logging is enabled and registers a module location with the ApplicationIntegrationFactory.
 * The (String, File) form registers the File directly, while the (String,
 * ApplicationContextInternal) form derives a File from the context. Any Throwable in the injected
 * code is logged and swallowed, so a failed registration does not stop construction.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Register an EJB Application to the ApplicationIntegrationFactory.
 */
public class EJBJarCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
		cp.importPackage("java.io");
		cp.importPackage("org.zeroturnaround.javarebel");
    
		CtConstructor cons  = clazz.getDeclaredConstructor(cp.get(new String[]{"java.lang.String", "java.io.File"}));
		cons.insertBefore("{" + 
			"  try { " +
			"    Logger log = LoggerFactory.getInstance(); " +
			"    if (log.isEnabled()) { " +
			"       log.log(\"weblogic.ejb.spi.EJBJar(\" + $1 + \", \" + $2 + \")\"); " +
			"    } " +
      "    ApplicationIntegrationFactory.getInstance().registerApplication($2); " + 
      "  } catch (Throwable t) { " +
      "    LoggerFactory.getInstance().error(t); " +
      "  }" + 
		"}"); 
		
		// If the pool cannot resolve ApplicationContextInternal or this constructor is absent, the
		// exception leaves process with the first constructor already patched.
		cons = clazz.getDeclaredConstructor(cp.get(new String[]{"java.lang.String", "weblogic.application.ApplicationContextInternal"}));
		// With no Ear, the staging path becomes the File. Otherwise the first module root for the
		// name $1 is used. An empty roots array leaves jar null, so nothing is registered.
		cons.insertBefore("{" + 
			"  try { " +
			"    Logger log = LoggerFactory.getInstance(); " +
			"    if (log.isEnabled()) { " +
			"       log.log(\"weblogic.ejb.spi.EJBJar(\" + $1 + \", \" + $2 + \")\"); " +
			"    } " +
			"    File jar = null; " +
			"    weblogic.application.io.Ear ear = $2.getEar(); " +
			"    if (ear == null) { " +
			"      jar = new File($2.getStagingPath()); " +
			"    } else { " +
			"      File[] roots = ear.getModuleRoots($1); " +
			"      if (roots.length > 0) { " +
			"        jar = roots[0]; " +
			"      } " +
			"    } " +
			"    if (jar != null) { " +
			"      ApplicationIntegrationFactory.getInstance().registerApplication(jar); " + 
			"    } " +
			"  } catch (Throwable t) { " +
			"    LoggerFactory.getInstance().error(t); " +
			"  }" + 
		"}"); 
  }
}
