package org.zeroturnaround.javarebel.integration.spring.web;

import org.springframework.web.context.request.RequestAttributes;

/**
 *
 * This is a wrapper interface for FacesRequestAttributes
 * 
 */
public interface JrFacesRequestAttributes extends RequestAttributes {

  /**
   * @return the current HTTP session or null
   */
  public Object jrGetSession();
}
