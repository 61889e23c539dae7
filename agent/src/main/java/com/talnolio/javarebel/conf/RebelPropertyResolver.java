/*
 * Loads one jrebel.properties file into a table shared by the whole process, answers lookups from
 * system properties first and that table second, and writes values back to the same file.
 * Subclasses supply the agent jar location and the source of system properties. The file is found
 * by trying, in order, the path named by the rebel.properties system property, the metadata
 * directory, the base directory, a conf folder beside the agent jar, and the jar's own folder.
 * When none exists, the first of the first three candidates is used instead. On load, three plugin
 * keys have their dash replaced by an underscore.
 */
package com.talnolio.javarebel.conf;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RebelPropertyResolver {
  /**
   * This is set by the subclass's getAgentJar before the constructor body runs, so
   * getRebelPropertiesFile can already use it when the constructor searches for the file.
   */
  private final File agentJar = getAgentJar();
  private static final Logger log = LoggerFactory.getLogger("Core");
  /**
   * Static, so every resolver instance shares it: add and remove change what getProperty returns
   * for all of them.
   */
  private static final Properties PROPERTIES = new Properties();

  abstract File getAgentJar();

  abstract String getSystemProperty(String key);

  public RebelPropertyResolver() {
    // Load properties from the file system.
    File file = getRebelPropertiesFile(RebelProperties.PROPERTY_REBEL_PROPERTIES, RebelProperties.REBEL_PROPERTIES_FILENAME);
    // The file is never null here, because the base-directory candidate always fills the fallback.
    // A missing file therefore only logs a message.
    if (!file.exists()) {
        log.info("No jrebel.properties found from file system.");
    } else {
      addProperties(file);
    }
  }

  /**
   * Whether the jrebel.properties file in the base directory can be created or written.
   */
  public static boolean canWritePropertyFile() {
    File file = getPropertiesFile();
    // A file that does not exist yet counts as writable, since storeProperties creates it; an
    // existing file must allow writing.
    return !file.exists() || file.canWrite();
  }

  /**
   * return File which holds jrebel.properties in the base directory
   */
  public static File getPropertiesFile() {
    return new File(RebelFileLayout.getBaseDir(), RebelProperties.REBEL_PROPERTIES_FILENAME);
  }

  /**
   * Returns the system property value, falling back to the loaded properties.
   */
  public String getProperty(String key) {
    // A system property wins over the file. For example, -Drebel.x=a with rebel.x=b in the file
    // yields "a", and " b " from the file would come back as "b".
    String value = getSystemProperty(key);
    if (value == null && PROPERTIES != null) {
      value = PROPERTIES.getProperty(key);
    }

    if (value == null) {
      return null;
    } else {
      return value.trim();
    }
  }

  public void remove(Properties props, String location) {
    // Only the keys are used, so each named key is dropped whatever value it was loaded with.
    for (Object key : props.keySet()) {
      PROPERTIES.remove(key);
    }
    log("Removed Rebel properties from " + location + ":", props);
  }

  public void add(Properties props, String location) {
    // putAll overwrites keys that are already present, so the most recent add wins.
    PROPERTIES.putAll(props);
    log("Rebel properties loaded from " + location + ":", props);
  }

  private void addProperties(File file) {
    Properties props = loadProperties(file);
    add(props, file.toString());
  }

  protected Properties loadProperties(File file) {
    InputStream in = null;

    try {
      in = new BufferedInputStream(new FileInputStream(file));
      // Any IOException from opening or parsing becomes an unchecked exception, so a malformed
      // file makes the constructor throw. The stream is closed in finally either way.
      return loadProperties(in);
    } catch (IOException e) {
      throw new RuntimeException("Could not load properties from '" + file + "'", e);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  protected Properties loadProperties(InputStream in) throws IOException {
    Properties result = new Properties();

    result.load(in);
    // Every load goes through this step, including the one inside storeProperties, so storing a
    // value also rewrites renamed plugin keys in their underscore form.
    result = replaceDashesWithUnderscore(result);
    return result;
  }

  private Properties replaceDashesWithUnderscore(Properties props) {
    try {
      Properties result = new Properties();
      for (Entry<Object, Object> e : props.entrySet()) {
        // Only these three exact keys are renamed, for example rebel.log4j-plugin becomes
        // rebel.log4j_plugin. Any other key ending in "-plugin" is copied unchanged.
        boolean isPlugin = e.getKey().toString().endsWith("-plugin");
        if (isPlugin) {
          if (e.getKey().equals("rebel.log4j-plugin")) {
            result.put("rebel.log4j_plugin", e.getValue());
          } else if (e.getKey().equals("rebel.struts1-plugin")) {
            result.put("rebel.struts1_plugin", e.getValue());
          } else if (e.getKey().equals("rebel.struts2-plugin")) {
            result.put("rebel.struts2_plugin", e.getValue());
          } else {
            result.put(e.getKey(), e.getValue());
          }
        } else {
          result.put(e.getKey(), e.getValue());
        }
      }
      return result;
    } catch (Exception e) {
      log.warn("Patching properties failed with Exception: ", e);
      // If anything fails, the unmodified loaded properties are used.
      return props;
    }
  }

  private File getRebelPropertiesFile(String propertiesType, String filename) {
    File result;

    // The first candidate that exists is returned. The first candidate tried is also remembered as
    // the fallback, so an explicit path that does not exist yet still becomes the file that
    // storeProperties creates.
    String propertiesFilePath = getSystemProperty(propertiesType);
    File preferred = null;
    if (propertiesFilePath != null) {
      File propertiesFile = new File(propertiesFilePath);
      if (propertiesFile.exists()) {
        return propertiesFile;
      } else {
        log.info("The file does not exist at the specified path: " + propertiesFilePath);
        preferred = propertiesFile;
      }
    }

    File metadataDir = RebelFileLayout.getMetadaDir();
    if(metadataDir != null) {
      result = new File(metadataDir, filename);
      // isFile is used here, so a directory with that name is skipped.
      if(result.isFile()){
        return result;
      } else if(preferred == null){
        preferred = result;
      }
    }

    File dir = RebelFileLayout.getBaseDir();
    result = new File(dir, filename);
    if (result.exists() && result.isFile()) {
      return result;
    } else if(preferred == null){
      preferred = result;
    }


    // search general config-files mostly based on agent location
    File dir1;
    if (agentJar == null) {
      // With no agent jar the parent is an empty path, and java.io.File resolves child names under
      // it against a system-dependent default directory.
      dir1 = new File("");
    } else {
      dir1 = agentJar.getParentFile();
    }
    File confDir = new File(dir1, "conf");
    result = new File(confDir, filename);
    if (result.isFile()) {
      return result;
    }

    result = new File(dir1, filename);
    if (result.isFile()) {
      return result;
    }

    // This is never null, because the base-directory step always sets it when nothing earlier did.
    return preferred;
  }

  private void log(String message, Map<Object, Object> properties) {
    if (log.isInfoEnabled()) {
      try {
        StringWriter writer = new StringWriter();
        BufferedWriter out = new BufferedWriter(writer);
        out.write(message);
        out.newLine();
        Map<Object, Object> map = properties;
        try {
          // A TreeMap logs the keys in sorted order. If the keys cannot be compared with each
          // other, the unsorted map is logged instead.
          map = new TreeMap<Object, Object>(map);
        } catch (Exception e) {
          log.error(e.getLocalizedMessage());
        }
        for (Entry<Object, Object> e : map.entrySet()) {
          out.write(e.getKey() + "=" + e.getValue());
          out.newLine();
        }
        out.flush();
        log.info(writer.getBuffer().toString());
      } catch (Throwable e) {
        log.error(e.getLocalizedMessage());
      }
    }
  }

  public void storeProperty(String name, String value) {
    storeProperties(Collections.singletonMap(name, value));
  }

  public void storeProperties(Map<String, String> properties) {
    // This targets the same file the constructor would load, or the fallback path when none
    // exists.
    File file = getRebelPropertiesFile(RebelProperties.PROPERTY_REBEL_PROPERTIES, RebelProperties.REBEL_PROPERTIES_FILENAME);
    Properties props = file.exists() ? loadProperties(file) : new Properties();
    // Existing entries are kept and the given keys are replaced. Properties.store rewrites the
    // whole file, so comments and key order from the original are not kept. The shared in-memory
    // table is not updated by this method.
    props.putAll(properties);
    OutputStream stream = null;
    try {
      stream = new FileOutputStream(file);
      props.store(stream, null);
    } catch (Exception e) {
      throw new RuntimeException("Could not save properties to '" + file + "'", e);
    } finally {
      IOUtils.closeQuietly(stream);
    }

  }
}
