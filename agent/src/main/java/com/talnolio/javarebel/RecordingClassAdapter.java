package com.talnolio.javarebel;

import java.util.Map;

/**
 * Records each method and field of the class as it was declared, keyed by name plus descriptor
 * ("run()V", "countI"), before passing the class on.
 */
class RecordingClassAdapter extends ClassAdapter {

  private final Map methods;
  private final Map fields;

  RecordingClassAdapter(Map methods, Map fields, ClassSink cv) {
    super(cv);
    this.methods = methods;
    this.fields = fields;
  }

  public FieldSink visitField(int access, String name, String desc, String signature, Object value) {
    fields.put(name + desc, new FieldDescriptor(access, name, desc));
    return super.visitField(access, name, desc, signature, value);
  }

  public VisitorDelegate visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    methods.put(name + desc, new MethodDescriptor(access, name, desc, exceptions));
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
