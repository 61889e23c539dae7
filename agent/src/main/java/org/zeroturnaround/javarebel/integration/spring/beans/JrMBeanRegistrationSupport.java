package org.zeroturnaround.javarebel.integration.spring.beans;

/**
 * Spring's MBean registration support with its registration behaviour readable and settable as a
 * number (the ordinal of the registration policy in newer versions).
 */
public interface JrMBeanRegistrationSupport {

  int jrGetRegistrationBehavior();

  void jrSetRegistrationBehavior(int behavior);
}
