package com.talnolio.jrebel.ide.common;

/**
 * A module (project) open in the IDE.
 */
public interface IdeModule {

  boolean isJRebelEnabled();
}
