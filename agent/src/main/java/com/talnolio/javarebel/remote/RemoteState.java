package com.talnolio.javarebel.remote;

/**
 * Whether a remote session (an IDE pushing changed classes) is attached. Class watchers that
 * require one (ReloadFlags bit 1) check nothing while it is inactive.
 */
public class RemoteState {

  public static volatile boolean active = false;
}
