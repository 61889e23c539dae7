/*
 * Rewrites the session's checkOpen method so that, once it returns, any JDBC connection access
 * object implementing JrServiceUpdater is handed the current connection provider service from the
 * factory's service registry.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractSharedSessionContractCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.internal");
    cp.importPackage("org.hibernate.engine.jdbc.connections.spi");
    CtMethod method = ctClass.getDeclaredMethod("checkOpen");

    // insertAfter without the finally flag runs only on a normal return. A non-contextual access
    // gets the plain ConnectionProvider, and every other access gets the multi-tenant provider.
    method.insertAfter("if (jdbcConnectionAccess instanceof JrServiceUpdater) {  "
        + "Object service;  "
        + "if (jdbcConnectionAccess instanceof NonContextualJdbcConnectionAccess) {    "
        + "service = factory.getServiceRegistry().getService(ConnectionProvider.class);  "
        + "} else {    "
        + "service = factory.getServiceRegistry().getService(MultiTenantConnectionProvider.class);  "
        + "}  ((JrServiceUpdater)jdbcConnectionAccess).__update(service);"
        + "}");
  }
}
