package com.talnolio.javarebel.conf;

import java.io.File;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver over the running JVM: system properties, and the agent jar found from this class's code source.
 */
public class PropertyResolver extends RebelPropertyResolver {

  File getAgentJar() {
    try {
      ProtectionDomain domain = PropertyResolver.class.getProtectionDomain();
      CodeSource source = domain == null ? null : domain.getCodeSource();
      if (source == null || source.getLocation() == null) {
        return null;
      }
      File file = new File(source.getLocation().toURI());
      return file.isFile() ? file : null;
    } catch (Exception e) {
      return null;
    }
  }

  String getSystemProperty(String key) {
    try {
      return System.getProperty(key);
    } catch (SecurityException e) {
      return null;
    }
  }

  /**
   * An unreadable settings file is logged and read as empty.
   */
  protected Properties loadProperties(File file) {
    try {
      return super.loadProperties(file);
    } catch (RuntimeException e) {
      Logger log = LoggerFactory.getLogger("Core");
      log.error("Could not read settings from " + file, e);
      return new Properties();
    }
  }
}
