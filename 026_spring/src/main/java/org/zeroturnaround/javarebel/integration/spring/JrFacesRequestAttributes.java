/*
 * Extends Spring's RequestAttributes with access to the underlying HttpSession, which may be null.
 */
package org.zeroturnaround.javarebel.integration.spring;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestAttributes;

public interface JrFacesRequestAttributes extends RequestAttributes {

  HttpSession jrGetSession();

}
