package com.talnolio.javarebel;

import java.util.Map;

/**
 * Puts a managed version of a class through the recording of its members before it is defined.
 */
class ManagedClassSink implements Decorator {

  private final Map methods;
  private final Map fields;

  ManagedClassSink(RebelRuntime runtime, Map methods, Map fields, String className) {
    this.methods = methods;
    this.fields = fields;
  }

  public ClassSink wrap(ClassSink sink) {
    return new RecordingClassAdapter(methods, fields, sink);
  }
}
