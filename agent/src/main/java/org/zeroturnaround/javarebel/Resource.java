package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * A class or other resource as seen by the agent.
 */
public interface Resource {

  /**
   * @return the content, or null if it cannot be read
   */
  byte[] getBytes();

  /**
   * @return last modification time, 0 if unknown
   */
  long lastModified();

  URL toURL();

}
