/*
 * Hooks the agent into the Apache Felix OSGi framework: preinit registers three bytecode
 * processors for Felix's bundle, jar-revision and jar-content classes, keyed on their class names
 * and this plugin's class loader, and checkDependencies turns the plugin on only when the Felix
 * bundle class can be found.
 */
package org.zeroturnaround.javarebel.felix;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.felix.cbp.BundleImplCBP;
import org.zeroturnaround.javarebel.felix.cbp.JarContentCBP;
import org.zeroturnaround.javarebel.felix.cbp.JarRevisionCBP;

public class FelixPlugin implements Plugin {

	/**
	 * Logger name shared by the Felix helpers and by the logger field injected into Felix's
	 * jar-content class.
	 */
	public static final String LOGGER_PRODUCT_PREFIX = "Felix";

	public void preinit() {
		ClassLoader cl = this.getClass().getClassLoader();
		Integration integration = IntegrationFactory.getInstance();
		integration.addIntegrationProcessor(cl, "org.apache.felix.framework.BundleImpl", new BundleImplCBP());
		integration.addIntegrationProcessor(cl, "org.apache.felix.framework.cache.JarRevision", new JarRevisionCBP());
		integration.addIntegrationProcessor(cl, "org.apache.felix.framework.cache.JarContent", new JarContentCBP());
	}

	public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
		// A null resource means Felix is not on this class path, so the plugin stays inactive.
		return crs.getClassResource("org.apache.felix.framework.BundleImpl") != null;
	}

	public String getId() {
		return "felix_plugin";
	}

	public String getName() {
		return "Felix OSGI Plugin";
	}

	public String getDescription() {
		return "Felix OSGI Integration.";
	}

	public String getAuthor() {
		return null;
	}

	public String getWebsite() {
		return null;
	}
}
