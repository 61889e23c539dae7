package org.zeroturnaround.javarebel.spring;

/**
 * Request attributes that can give a copy safe to keep after the request.
 */
public interface JrRequestAttributes {

  Object jrCacheableRequestAttributes();
}
