package com.talnolio.javarebel;

import java.util.Map;

/**
 * Puts a managed version of a class through the recording of its members before it is defined.
 */
class ManagedClassSink implements Decorator {

  private final RebelRuntime runtime;
  private final Map methods;
  private final Map fields;
  private final String className;

  ManagedClassSink(RebelRuntime runtime, Map methods, Map fields, String className) {
    this.runtime = runtime;
    this.methods = methods;
    this.fields = fields;
    this.className = className;
  }

  public ClassSink wrap(ClassSink sink) {
    return new RecordingClassAdapter(methods, fields, sink);
  }
}
