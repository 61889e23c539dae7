// Stand-in for GlassFish's com.sun.enterprise.webservice.monitoring.WebServiceTesterServlet: only doGet and
// doPost, which WebServiceTesterServletCBP patches (the servlet API types are left out).
package com.sun.enterprise.webservice.monitoring;

public class WebServiceTesterServlet {

  protected void doGet(Object request, Object response) {
  }

  protected void doPost(Object request, Object response) {
  }
}
