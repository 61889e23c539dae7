package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Resource bytes by entry name.
 */
class ResourceMap {

  final Map entries = new HashMap();
}
