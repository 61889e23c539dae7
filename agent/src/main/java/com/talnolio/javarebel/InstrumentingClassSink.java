package com.talnolio.javarebel;

import java.util.Map;

/**
 * Puts the runtime's instrumenting chain for one class in front of a sink; the chain records the
 * class's methods and fields into the given maps.
 */
class InstrumentingClassSink implements Decorator {

  private final RebelRuntime runtime;
  private final String name;
  private final Map methods;
  private final Map fields;

  InstrumentingClassSink(RebelRuntime runtime, String name, Map methods, Map fields) {
    this.runtime = runtime;
    this.name = name;
    this.methods = methods;
    this.fields = fields;
  }

  public ClassSink wrap(ClassSink sink) {
    return runtime.createClassVisitor(name, methods, fields, sink);
  }
}
