package org.zeroturnaround.jrebel.client.common;

import java.io.File;

import com.talnolio.javarebel.conf.RebelFileLayout;

/**
 * Locations shared by the IDE client and the agent.
 */
public class JRebelCommon {

  /**
   * The agent's base directory in the user's home (rebel.base, REBEL_BASE or the default), where
   * the preferences are kept.
   */
  public static File getUserHomeDir() {
    return RebelFileLayout.getBaseDir();
  }
}
