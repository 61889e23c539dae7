/*
 * Matches every resource whose URL path does not end in ".class", so class files are left out.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;

class NonClassResourceFilter implements ClassFilter {
  public boolean matches(ClassLoader loader, String name, Resource src) {
    return !src.toURL().getPath().endsWith(".class");
  }
}
