package com.talnolio.javarebel;

import java.util.Set;

/**
 * Paths ('/'-separated) and their direct children.
 */
public interface PathIndex {

  Set getPaths();

  Set getChildren(String parentPath);
}
