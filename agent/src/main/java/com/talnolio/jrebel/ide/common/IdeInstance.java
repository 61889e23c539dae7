package com.talnolio.jrebel.ide.common;

import java.util.List;

/**
 * The running IDE, set once by the IDE adapter at its start; null before that.
 */
public abstract class IdeInstance {

  private static volatile IdeInstance instance;

  public static IdeInstance getInstance() {
    return instance;
  }

  public static void setInstance(IdeInstance ideInstance) {
    instance = ideInstance;
  }

  public abstract List<IdeModule> getModules();
}
