/*
 * Registers a bytecode processor that patches Velocity's ClassMap class, and the plugin only
 * activates where that class resource can be found. preinit gets this plugin's own class loader
 * through a lazily cached Class lookup and passes it, with the processor, to the integration
 * factory.
 */
package org.zeroturnaround.javarebel.velocity;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.velocity.cbp.ClassMapCBP;

public class VelocityPlugin implements Plugin {

    public void preinit() {
        // The Class object is looked up once, stored in velocityPluginClass and reused on later
        // calls.
        ClassLoader classLoader = (velocityPluginClass != null ? velocityPluginClass :
                (velocityPluginClass = classForName("org.zeroturnaround.javarebel.velocity.VelocityPlugin"))).getClassLoader();
        IntegrationFactory.getInstance().addIntegrationProcessor(classLoader, "org.apache.velocity.util.introspection.ClassMap", new ClassMapCBP());
    }

    public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
        // A non-null resource means Velocity's ClassMap is available, so the plugin turns on.
        return classResourceSource.getClassResource("org.apache.velocity.util.introspection.ClassMap") != null;
    }

    public String getId() {
        return "velocity_plugin";
    }

    public String getName() {
        return "Velocity Plugin";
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

    
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            // A missing class becomes an unchecked error, so callers need no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    
    static Class velocityPluginClass;
    
    
}
