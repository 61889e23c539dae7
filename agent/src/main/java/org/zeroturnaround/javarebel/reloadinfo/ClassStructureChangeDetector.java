package org.zeroturnaround.javarebel.reloadinfo;

/**
 * Decides whether a reload changed the structure of a class in a way that a {@link ClassStructureMonitor}
 * reports.
 */
public interface ClassStructureChangeDetector {

  boolean isStructureChanged(Class<?> current, Class<?> old);
}
