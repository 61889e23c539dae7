/*
 * Watches bean creation and, when the new instance's class or a superclass is Camel's
 * RouteBuilder, initializes it and adds its routes to the given Camel context. Both calls are made
 * reflectively by method name. Failures are logged, not thrown.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import org.springframework.beans.JrBeanCreationEvent;
import org.springframework.beans.JrBeanCreationListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class CamelRouteBuilderCreationListener implements JrBeanCreationListener {

  private static final Logger log = LoggerFactory.getLogger("Spring");
  private final Object context;

  public CamelRouteBuilderCreationListener(Object context) {
    this.context = context;
  }

  public void onBeanCreate(JrBeanCreationEvent event) {

    // The match is by class name, so Camel's class is never loaded here; interfaces are not
    // checked.
    if (!isInstanceOf(event.instance.getClass(), "org.apache.camel.builder.RouteBuilder")) {
      return;
    }

    try {
      ReflectionUtil.invoke(event.instance, "checkInitialized");
      ReflectionUtil.invoke(context, "addRoutes", event.instance);
      log.info("Registered routes of new bean " + event.instance + " to camel context " + context);
    } catch (Exception e) {
      log.error("Unable to configure new routes from " + event.instance + " to camel context " + context, e);
    }

  }

  private boolean isInstanceOf(Class klass, String name) {
    // Walks up the superclass chain and stops before Object. For example, for MyRoutes extends
    // RouteBuilder, the match happens on the second step.
    do {
      if (name.equals(klass.getName())) {
        return true;
      }
    } while ((klass = klass.getSuperclass()) != null && klass != Object.class);

    return false;
  }

}
