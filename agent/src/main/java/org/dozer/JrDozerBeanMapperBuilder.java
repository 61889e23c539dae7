/*
 * Checks whether a given mapper needs a reload, and reloads that mapper.
 */
package org.dozer;

public interface JrDozerBeanMapperBuilder {
  boolean jrNeedsReload(JrDozerBeanMapper mapper);

  void jrReload(JrDozerBeanMapper mapper);
}
