/*
 * Registers the Dozer integration. preinit attaches bytecode processors to Dozer's mapper, mapper
 * builder, class-mapping cache, custom-mapping loader and XML mapping builder, so mapping files
 * are watched and cached default mappings are dropped when classes change. Each class except the
 * XML builder is listed under both the org.dozer and the com.github.dozermapper.core names, so
 * either Dozer package layout gets patched. The XML builder is listed only under the newer
 * package. checkDependencies turns the plugin on only when a DozerBeanMapper class is visible, and
 * the remaining getters supply its id and name.
 */
package org.zeroturnaround.javarebel.integration.dozer;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.dozer.cbp.BeanMappingXMLBuilderCBP;
import org.zeroturnaround.javarebel.integration.dozer.cbp.ClassMappingsCBP;
import org.zeroturnaround.javarebel.integration.dozer.cbp.CustomMappingsLoaderCBP;
import org.zeroturnaround.javarebel.integration.dozer.cbp.DozerBeanMapperBuilderCBP;
import org.zeroturnaround.javarebel.integration.dozer.cbp.DozerBeanMapperCBP;

/**
 * Gives class reloadability on Dozer.
 */
public class DozerPlugin implements Plugin {
    /**
     * Logger name used by this integration, including in the logger source strings that processors
     * splice into patched Dozer classes.
     */
    public static final String PRODUCT_PREFIX = "Dozer";

    public void preinit() {
        ClassLoader cl = DozerPlugin.class.getClassLoader();
        Integration integration = IntegrationFactory.getInstance();
        // One processor is registered for two class names, and whichever of them is loaded gets
        // the same rewrite.
        integration.addIntegrationProcessor(cl, new String[] { "org.dozer.DozerBeanMapper", "com.github.dozermapper.core.DozerBeanMapper" }, new DozerBeanMapperCBP());
        integration.addIntegrationProcessor(cl, new String[] { "org.dozer.classmap.ClassMappings", "com.github.dozermapper.core.classmap.ClassMappings" }, new ClassMappingsCBP());
        integration.addIntegrationProcessor(cl, new String[] { "org.dozer.loader.CustomMappingsLoader", "com.github.dozermapper.core.loader.CustomMappingsLoader" }, new CustomMappingsLoaderCBP());
        integration.addIntegrationProcessor(cl, new String[] { "org.dozer.DozerBeanMapperBuilder", "com.github.dozermapper.core.DozerBeanMapperBuilder" }, new DozerBeanMapperBuilderCBP());
        integration.addIntegrationProcessor(cl, "com.github.dozermapper.core.builder.xml.BeanMappingXMLBuilder", new BeanMappingXMLBuilderCBP());
    }

    public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
        // True if the DozerBeanMapper class resource is found under either package. If both
        // lookups return null, the plugin stays inactive.
        return classResourceSource.getClassResource("org.dozer.DozerBeanMapper") != null ||
               classResourceSource.getClassResource("com.github.dozermapper.core.DozerBeanMapper") != null;
    }

    public String getId() {
        return "dozer_plugin";
    }

    public String getName() {
        return "Dozer Plugin";
    }

    public String getDescription() {
        return null;
    }

    public String getAuthor() {
        return null;
    }

    public String getWebsite() {
        return null;
    }
}
