/*
 * Lets a mapper be given a builder and another mapper as its delegate.
 */
package org.dozer;

public interface JrDozerBeanMapper {
  void jrSetBuilder(JrDozerBeanMapperBuilder jrBuilder);

  void jrSetDelegate(JrDozerBeanMapper mapper);
}
