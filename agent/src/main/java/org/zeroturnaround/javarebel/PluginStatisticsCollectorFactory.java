/*
 * Chooses one process-wide statistics collector when this class is initialized. It first loads an
 * implementation class by name. If that class is absent, it falls back to a stub that discards
 * items and reports none, so getInstance never returns null.
 */
package org.zeroturnaround.javarebel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Factory to obtain a {@link PluginStatisticsCollector} instance.
 * 
 */
public class PluginStatisticsCollectorFactory {
    private static final PluginStatisticsCollector INSTANCE;
    
    static {
        PluginStatisticsCollector inst = null;
        try {
            // Resolved through this class's class loader; newInstance needs an accessible
            // no-argument constructor.
            Class<?> clazz = Class.forName("com.talnolio.javarebel.PluginStatisticsCollectorImpl");
            inst           = (PluginStatisticsCollector)clazz.newInstance();
        }
        catch (ClassNotFoundException e) {
        }
        catch (InstantiationException e) {
            // A class that exists but cannot be built is fatal: the exception leaving this static
            // block fails class initialization, so later uses of the factory fail too.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
        // Still null only after ClassNotFoundException, since the other failures have already
        // thrown.
        if (inst == null) {
            // Stub implementation
            inst = new PluginStatisticsCollector() {
                public void addStatisticsItem(String key, String value) {
                }
                
                public void addStatisticsItem(String key, String value, Comparator<String> keys) {
                }
                
                public Map<String, String> getAllItems() {
                    // Returns an empty unmodifiable map rather than null, so callers can iterate
                    // without checks.
                    return Collections.emptyMap();
                }
                
                public String getItem(String key) {
                    return null;
                }
                
                public void addItemAddedListener(ItemAddedListener listener) {
                }
                
                public void removeItemAddedListener(ItemAddedListener listener) {
                }
            };
        }
        INSTANCE = inst;
    }
    
    public static PluginStatisticsCollector getInstance() {
        return INSTANCE;
    }
}
