package org.zeroturnaround.javarebel.jboss;

/**
 * Added to the JBoss 6 SingletonContainerDeployer: sets up the injectors of a singleton container
 * again for its deployment unit (arguments typed loosely, the JBoss types live in the server).
 */
public interface JrSingletonContainerDeployer {

  void jrSetupInjectors(Object container, Object deploymentUnit);
}
