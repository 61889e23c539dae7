/*
 * Registers bytecode processors with the agent's integration so that Tapestry classes are
 * rewritten as they load, mostly to log configuration entries, template update checks and
 * monitored resources. Whether the plugin is enabled at all is decided by checkDependencies, which
 * looks for the configuration wrapper class. The FORCE flag is read from configuration once, when
 * this class initializes, and is then consulted by the template processor at rewrite time.
 */
package org.zeroturnaround.javarebel.integration.tapestry5;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.tapestry5.cbp.ComponentTemplateSourceImplCBP;
import org.zeroturnaround.javarebel.integration.tapestry5.cbp.TapestryModuleCBP;
import org.zeroturnaround.javarebel.integration.tapestry5.cbp.URLChangeTrackerCBP;
import org.zeroturnaround.javarebel.integration.tapestry5.cbp.ValidatingMappedConfigurationWrapperCBP;

public class Tapestry5Plugin implements Plugin {

	/**
	 * Logger name shared by every processor here, both in agent code and in the code they inject
	 * into Tapestry classes.
	 */
	public static final String PRODUCT_PREFIX = "Tapestry";

	/**
	 * Configuration property behind FORCE; an absent property becomes the string "null" through
	 * String.valueOf, so only a value equal to "true" in any letter case turns forcing on.
	 */
	public static final String FORCE_KEY = "rebel.tapestry5_force_reload";

	// When set, template update checks always report changes.
	public static final boolean FORCE = "true".equalsIgnoreCase(String.valueOf(ConfigurationFactory.getInstance().getProperty(FORCE_KEY)));

	public void preinit() {
		ClassLoader cl = Tapestry5Plugin.class.getClassLoader();
		Integration integration = IntegrationFactory.getInstance();
		integration.addIntegrationProcessor(cl, "org.apache.tapestry5.ioc.internal.ValidatingMappedConfigurationWrapper", new ValidatingMappedConfigurationWrapperCBP());
		// TapestryModule exists under either package name depending on the Tapestry release, so
		// both names are mapped to one processor.
		integration.addIntegrationProcessor(cl, new String[] { "org.apache.tapestry5.services.TapestryModule", "org.apache.tapestry5.modules.TapestryModule" }, new TapestryModuleCBP());

		integration.addIntegrationProcessor(cl, "org.apache.tapestry5.internal.services.ComponentTemplateSourceImpl", new ComponentTemplateSourceImplCBP());
		integration.addIntegrationProcessor(cl, "org.apache.tapestry5.ioc.internal.util.URLChangeTracker", new URLChangeTrackerCBP());
	}

	public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
		// Checks for the class file as a resource rather than loading it, so the check does not
		// depend on this class loader loading Tapestry.
		return crs.getClassResource("org.apache.tapestry5.ioc.internal.ValidatingMappedConfigurationWrapper") != null;
	}

	public String getId() {
		return "tapestry5_plugin";
	}

	public String getName() {
		return "Tapestry 5 plugin";
	}

	@Override
	public String getDescription() {
		// Returned as an HTML list item.
		return "<li>Turns on Tapestry 5 dev mode.</li>";
	}

	@Override
	public String getAuthor() {
		return null;
	}

	@Override
	public String getWebsite() {
		return null;
	}
}
