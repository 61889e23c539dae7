package com.talnolio.javarebel;

/**
 * Joins the instrumenting chain to the sink it writes to; every call passes on unchanged.
 */
class SinkAdapter extends ClassAdapter {

  SinkAdapter(ClassSink forward) {
    super(forward);
  }
}
