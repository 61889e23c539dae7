package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the members that instrumentation adds to every class; they are bookkeeping, never a
 * version of a method of the application.
 */
public interface ExcludedMethodNames {

  Set names = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
    "__jr_new__", "__jr_check__", "__jr_update__", "__jr_selector__", "__jr_static_selector__"
  })));

  /**
   * Type of the static and instance field buckets that hold fields added by a reload.
   */
  String STATIC_FIELDS_DESCRIPTOR = "Lcom/talnolio/javarebel/AddedFieldBucket;";
}
