package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the methods the instrumentation adds to a class (ProxyClassVisitor): they are no part
 * of the class as its author wrote it, so method lookups leave them out.
 */
public interface ExcludedMethodNames {

  Set names = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
    "__jr_selector__", "__jr_static_selector__", "__jr_new__", "__jr_update__", "__jr_check__"
  })));
}
