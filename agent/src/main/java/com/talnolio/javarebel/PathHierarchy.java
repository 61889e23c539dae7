package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/*
 * Maps parent paths to their child paths.
 * <p>Paths use the <code>/</code> path separator.
 * <p>Paths for directories may contain a trailing <code>/</code>.
 * */
public class PathHierarchy implements PathIndex{

  private final Set paths;
  private final Map childrenByParent;

  public PathHierarchy() {
    this(null);
  }

  public PathHierarchy(Set paths) {
    this.paths = new LinkedHashSet();
    this.childrenByParent = new HashMap();
    if (paths != null) {
      Iterator iterator = paths.iterator();
      while (iterator.hasNext()) {
        String path = (String)iterator.next();
        addPath(path);
      }
    }
    // The root "" is always among the paths but is never recorded as anyone's child.
    this.paths.add("");
  }

  public Set getPaths() {
    return Collections.unmodifiableSet(paths);
  }

  /**
   * A trailing '/' is dropped, so "a/b/" and "a/b" share children. Null and "" are looked up as
   * given, and "" yields the top-level paths. A parent with no children gets an empty read-only
   * set.
   */
  public Set getChildren(String parentPath) {
    if (parentPath != null) {
      if (!"".equals(parentPath)) {
        int parentPathLength = parentPath.length();    
        boolean pathIsDir = parentPath.charAt(parentPathLength - 1) == '/';
        if (pathIsDir) {
          parentPath = parentPath.substring(0, parentPathLength - 1);
        }
      }
    }
    Set children = (Set)childrenByParent.get(parentPath);
    return children == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(children);
  }

  /**
   * Adds the path under its immediate parent only; ancestors are not created. The empty path is
   * ignored. The path is stored with its trailing '/' if it has one. For example, "c.txt" goes
   * under "".
   */
  public void addPath(String path) {
    if ("".equals(path)) {
      return;
    }
    
    int pathLength = path.length();
    boolean pathIsDir = path.charAt(pathLength - 1) == '/';

    if (pathIsDir) {
      // start searching before the trailing '/' of a directory path
      pathLength -= 2;
    }
    
    int endIndex = pathLength;
    
    //find the last '/' sign in the path,
    //so we could find the parent directory
    //of the path in question
    endIndex = path.lastIndexOf("/", endIndex);

    if (endIndex == -1) {
      // no '/' found, so the parent path is the empty string
      addPathUnderParent("", path);
    }
    else {
      // we have the last index of '/', so we could
      // get a parent path from the left part of the string
      addPathUnderParent(path.substring(0, endIndex), path);
    }
  }

  private void addPathUnderParent(String parentPath, String path) {
    // LinkedHashSets keep paths and children in insertion order.
    paths.add(path);
    Set children = (Set)childrenByParent.get(parentPath);
    if (children == null) {
      children = new LinkedHashSet();
      childrenByParent.put(parentPath, children);
    }
    children.add(path);
  }

}
