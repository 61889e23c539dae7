/*
 * Registers bytecode processors for Spring core classes with the shared Integration instance, each
 * keyed by the name of the class it rewrites, so the rewriting applies when that class is loaded.
 * All registration happens in preinit, which also reads the rebel.enable_test_hacks setting once
 * to decide whether two extra processors are added. checkDependencies turns the plugin on or off
 * by looking up a single class resource. The remaining methods return fixed identity values.
 */
package org.zeroturnaround.javarebel.integration.spring.core;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.AnnotatedMethodCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.AnnotationUtilsCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.AttributeAccessorSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.CachingMetadataReaderFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.ClassReaderCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.GenericTypeResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.JdkVersionCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.LocalVariableTableParameterNameDiscovererCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.MapPropertySourceCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.MethodParameterCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.PathMatchingResourcePatternResolverCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.ReflectionUtilsCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.ResourcePropertySourceCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.SimpleMetadataReaderFactoryCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.SingletonSupplierCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.VFSResourcePatternResolvingHelperCBP;
import org.zeroturnaround.javarebel.integration.spring.core.cbp.VfsResourceMatchingDelegateCBP;

/**
 * Registers bytecode processors for Spring core classes. Each processor is keyed by the fully
 * qualified name of the class it rewrites.
 */
public class SpringCorePlugin implements Plugin {

  /**
   * Registers 15 processors unconditionally and 2 more under the test flag, so the plugin adds
   * either 15 or 17 processors in total.
   */
  public void preinit() {
    // Every processor below goes to this one instance, fetched once and reused for each call.
    Integration integration = IntegrationFactory.getInstance();
    // Every processor is registered against this plugin's own class loader.
    ClassLoader cl = SpringCorePlugin.class.getClassLoader();

    integration.addIntegrationProcessor(cl,
        "org.springframework.core.AttributeAccessorSupport",
        new AttributeAccessorSupportCBP()
    );

    integration.addIntegrationProcessor(cl,
        "org.springframework.core.LocalVariableTableParameterNameDiscoverer",
        new LocalVariableTableParameterNameDiscovererCBP()
    );

    // This processor filters and caches classpath scanning, and it reads rebel.enable_test_hacks
    // again on its own when it rewrites the class.
    integration.addIntegrationProcessor(cl,
        "org.springframework.core.io.support.PathMatchingResourcePatternResolver",    
        new PathMatchingResourcePatternResolverCBP()
    );

    // The '$' form is the binary name of the nested class, which is the form class loading uses.
    integration.addIntegrationProcessor(cl,
        "org.springframework.core.io.support.PathMatchingResourcePatternResolver$VfsResourceMatchingDelegate",    
        new VfsResourceMatchingDelegateCBP()
    );

    // This target lies outside the Spring packages but is registered the same way.
    integration.addIntegrationProcessor(cl,
        "org.jboss.spring.vfs.VFSResourcePatternResolvingHelper",    
        new VFSResourcePatternResolvingHelperCBP()
    );

    integration.addIntegrationProcessor(cl,
        "org.springframework.core.type.classreading.SimpleMetadataReaderFactory",    
        new SimpleMetadataReaderFactoryCBP()
    ); 
    
    integration.addIntegrationProcessor(cl,
        "org.springframework.util.ReflectionUtils",    
        new ReflectionUtilsCBP()
    ); 
    
    // AnnotationUtils is also the class that checkDependencies looks for, so this target is
    // present whenever the plugin is active.
    integration.addIntegrationProcessor(cl,
        "org.springframework.core.annotation.AnnotationUtils",    
        new AnnotationUtilsCBP()
    ); 
    
    integration.addIntegrationProcessor(cl,
        "org.springframework.core.io.support.ResourcePropertySource",    
        new ResourcePropertySourceCBP()
    );
    
    integration.addIntegrationProcessor(cl,
        "org.springframework.core.env.MapPropertySource",    
        new MapPropertySourceCBP()
    );
    
    integration.addIntegrationProcessor(cl,
    	"org.springframework.core.MethodParameter",
    	new MethodParameterCBP()
    );
    
    // Registered separately from SimpleMetadataReaderFactory above, each under its own class name.
    integration.addIntegrationProcessor(cl,
    	"org.springframework.core.type.classreading.CachingMetadataReaderFactory",
    	new CachingMetadataReaderFactoryCBP()
    );
    integration.addIntegrationProcessor(cl,
        "org.springframework.util.function.SingletonSupplier",
        new SingletonSupplierCBP()
    );
    integration.addIntegrationProcessor(cl,
        "org.springframework.core.GenericTypeResolver",
        new GenericTypeResolverCBP()
    );
    integration.addIntegrationProcessor(cl,
        "org.springframework.core.annotation.AnnotatedMethod",
        new AnnotatedMethodCBP()
    );

    // JdkVersion and ClassReader are rewritten only when rebel.enable_test_hacks is set. The same
    // flag also gates the extra jar-file patching in PathMatchingResourcePatternResolverCBP.
    boolean testHacks = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
    // When the flag is false, neither JdkVersion nor ClassReader gets a processor; every other
    // registration above is unaffected.
    if (testHacks) {
      integration.addIntegrationProcessor(cl,
          "org.springframework.core.JdkVersion", new JdkVersionCBP()
      );
      integration.addIntegrationProcessor(cl,
          "org.springframework.asm.ClassReader", new ClassReaderCBP()
      );
    }
  }

  /**
   * The plugin activates only when AnnotationUtils is visible as a class resource. No other target
   * class is checked here.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // A non-null resource means AnnotationUtils is visible, and the plugin activates. Other
    // targets, such as the JBoss VFS helper, may still be absent even then.
    return crs.getClassResource("org.springframework.core.annotation.AnnotationUtils") != null;
  }

  public String getId() {
    // The id is a fixed string and differs from the display name returned below.
    return "spring_plugin";
  }

  public String getName() {
    return "Spring Core plugin";
  }

  /**
   * The description is an HTML list item fragment, not plain text.
   */
  public String getDescription() {
    // The list-item markup lets the text be placed straight into an HTML list.
    return "<li>Spring Core OSGi bundle support.</li>";
  }

  public String getAuthor() {
    // No author is given; the method always returns null.
    return null;
  }

  public String getWebsite() {
    // No website is given either; this method also always returns null.
    return null;
  }
}
