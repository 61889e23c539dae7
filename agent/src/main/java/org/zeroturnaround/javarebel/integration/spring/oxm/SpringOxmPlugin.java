/*
 * Registers a bytecode processor for Spring's XStreamMarshaller class with the agent integration,
 * and reports the plugin as applicable only when that class's resource can be found. preinit hands
 * the processor over keyed by the marshaller's class name, while checkDependencies gates the
 * plugin on the resource lookup.
 */
package org.zeroturnaround.javarebel.integration.spring.oxm;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.oxm.cbp.XStreamMarshallerCBP;

public class SpringOxmPlugin implements Plugin {
    
    public void preinit() {
      Integration integration = IntegrationFactory.getInstance();
      // The plugin's own class loader is passed along with the processor when registering it.
      ClassLoader cl = SpringOxmPlugin.class.getClassLoader();
      integration.addIntegrationProcessor(cl, "org.springframework.oxm.xstream.XStreamMarshaller", new XStreamMarshallerCBP());
    }
    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
      // A null lookup means the marshaller class is absent, so the plugin does not apply.
      if (crs.getClassResource("org.springframework.oxm.xstream.XStreamMarshaller") == null) {
        return false;
      }
      return true;
    }
    public String getId() {
      return "spring_plugin";
    }
    public String getName() {
      return "Spring OXM Plugin";
    }
    /**
     * Description, author and website are all left as null.
     */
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
