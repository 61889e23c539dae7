package com.talnolio.javarebel;

import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Records which configuration and which processed classes took part in this run ("Config: ...",
 * "Class:..."), each once, in first-seen order; traced when trace logging is on.
 */
public class TraceRecorder {

  private static final Set records = new LinkedHashSet();

  public static void record(String what) {
    boolean added;
    synchronized (records) {
      added = records.add(what);
    }
    Logger log = LoggerFactory.getInstance();
    if (added && log != null && log.isTraceEnabled()) log.trace("Trace record: " + what);
  }
}
