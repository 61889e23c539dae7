package org.springframework.beans;

/**
 * A bean definition that records the constructor used for its bean and whether a class scan made it.
 */
public interface JrBeanDefinition {

  String getUsedConstructorSignature();

  void setUsedConstructorSignature(String signature);

  void setScanned(boolean scanned);

  void clearResolvedConstructorArguments();
}
