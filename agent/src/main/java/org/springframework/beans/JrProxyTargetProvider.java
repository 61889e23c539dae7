package org.springframework.beans;

/**
 * A proxy factory bean that hands out the bean it proxies.
 */
public interface JrProxyTargetProvider {

  Object jrGetTargetBean();
}
