/*
 * Checks the file system and the user.name property for marker files, directories and user names,
 * counting any SecurityException as "not found".
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.File;

public class VMUtil {

  private static final String DOCKER_INIT = ".dockerinit";

  private static final String USER_NAME_PROPERTY = "user.name";
  private static final String VAGRANT_DEFAULT_USER = "vagrant";
  private static final String VAGRANT_DEFAULT_SHARED_DIR = "vagrant";

  /**
   * Looks for the DOCKER_INIT file only when there is exactly one file system root, such as "/" on
   * Unix-like systems; with several roots, like Windows drive letters, it returns false without
   * checking.
   */
  public static boolean runsInDocker() {
      File root = getSingleFSRoot();

      if (root != null) {
        try {
          return new File(root, DOCKER_INIT).exists();
        } catch(SecurityException e) {
          return false;
        }
      }

      return false;
  }

  /**
   * Detects Vagrant by its default user name or its default shared directory.
   */
  public static boolean isVagrantDetected() {

    try {
      // Check by user name
      String userName = System.getProperty(USER_NAME_PROPERTY);

      if (VAGRANT_DEFAULT_USER.equalsIgnoreCase(userName)) {
        return true;
      }

    } catch(SecurityException e) {
      // continue searching
    }

    // Check by shared dir
    File[] roots = File.listRoots();
    // Any root holding an entry named VAGRANT_DEFAULT_SHARED_DIR is a match; a SecurityException
    // on one root moves on to the next.
    if (roots != null) {
      for (File root : roots) {
        try {
          boolean exists = new File(root, VAGRANT_DEFAULT_SHARED_DIR).exists();

          if (exists) {
            return true;
          }
        } catch(SecurityException e) {
          continue;
        }
      }
    }

    return false;
  }

  /**
   * Null when listRoots gives null or any count other than one.
   */
  private static File getSingleFSRoot() {
    File[] roots = File.listRoots();
    return (roots != null && roots.length == 1) ? roots[0] : null;
  }
}
