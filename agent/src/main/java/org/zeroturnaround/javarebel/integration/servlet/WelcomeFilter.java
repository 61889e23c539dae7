/*
 * Redirects requests for the root path to a configured location and passes every other request
 * down the filter chain. init must run first: it reads the "location" init parameter and fails
 * startup when it is absent, so doFilter never redirects to a null target.
 */
package org.zeroturnaround.javarebel.integration.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.servlet.util.ServletUtil;

/**
 * TODO: Detect welcome files in static resources and also in jars
 * TODO: Only redirect when welcome file is detected
 * TODO: Do not redirect when refreshing welcome page
 */
public class WelcomeFilter implements Filter {

  private static final Logger log = LoggerFactory.getInstance();
  
  private static final String LOCATION_PARAM = "location";
  /**
   * Set once in init and sent unchanged to sendRedirect.
   */
  private String location;

  public void init(FilterConfig config) throws ServletException {
    log.log("WelcomeFilter initialized");
    location = config.getInitParameter(LOCATION_PARAM);
    if (location == null) {
      throw new ServletException("Init parameter '" + LOCATION_PARAM + "' is missing.");
    }
  }

  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
    String path = ServletUtil.getUriFromRequest((HttpServletRequest)req);
    // Only an exact "/" from ServletUtil.getUriFromRequest matches; a path such as "/index.jsp" is
    // passed on to the chain.
    if ("/".equals(path)) {
      log.log("WelcomeFilter redirects");
      ((HttpServletResponse)resp).sendRedirect(location);
    } else {
      // Non-root requests get no redirect, and the chain carries on.
      chain.doFilter(req, resp);
    }
  }

  public void destroy() { }
}
