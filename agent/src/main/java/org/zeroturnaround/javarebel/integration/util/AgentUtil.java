package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Utility class for the Agent. 
 */
public class AgentUtil {

  /** Used to grab AgentUtil class file. */
  static Class agentUtilClass;
  
  /**
   * Try to figure out where the agent jar is located.
   * 
   * @return jar file of the agent.
   */
  public static File getRebelJarPath() {
    // Caches the class on first use. classForName turns a missing class into NoClassDefFoundError.
    return getJarFileForClass(agentUtilClass == null ? 
          (agentUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.AgentUtil")) 
          : agentUtilClass);
  }

  /** Just a helper method for getRebelJarPath. */
  private static File getJarFileForClass(Class clazz) {
    ClassLoader cl = clazz.getClassLoader();
    // A null loader means the bootstrap loader, so the lookup falls back to the system loader.
    if (cl == null) {
      cl = ClassLoader.getSystemClassLoader();
    }
    String name = clazz.getName().replace('.', '/') + ".class"; 
    return cl == null ? getJarFileForURL(ClassLoader.getSystemResource(name)) 
          : getJarFileForURL(cl.getResource(name));  
  }

  /** Just a helper method for getJarFileForClass. */
  private static File getJarFileForURL(URL jarUrl) {
    // Decodes escapes such as %20. For "file:/opt/r.jar!/org/.../AgentUtil.class" the text between
    // the first ":" and "!/" gives "/opt/r.jar". Without "!/" the result is null.
    String path = URLDecoder.decode(jarUrl.getPath().replaceAll("\\+", "%2B"));
    int i = path.indexOf("!/");
    return i == -1 ? null : new File(path.substring(path.indexOf(":") + 1, i));
  }

  /** Helper method for getRebelJarPath. */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } 
    catch (ClassNotFoundException ncdfe) {
      throw new NoClassDefFoundError(ncdfe.getMessage());
    }
  }

}
