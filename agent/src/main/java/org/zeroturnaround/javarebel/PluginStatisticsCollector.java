/*
 * Declares a store of string statistics items keyed by name, which can be added, read one at a
 * time or read all at once, along with registering and removing listeners for item additions.
 */
package org.zeroturnaround.javarebel;

import java.util.Comparator;
import java.util.Map;

/**
 * Collects the statistics from all plugins.
 *
 */
public interface PluginStatisticsCollector {
    static public interface ItemAddedListener {
        public void itemAdded(String key, String value);
    }

    public void addStatisticsItem(String key, String value);
    public void addStatisticsItem(String key, String value, Comparator<String> keys);

    public Map<String, String> getAllItems();
    public String getItem(String key);

    public void addItemAddedListener(ItemAddedListener listener);
    public void removeItemAddedListener(ItemAddedListener listener);
}
