package com.talnolio.javarebel.conf;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.BasicMDCAdapter;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

import com.talnolio.javarebel.RebelLog;

/**
 * Hands the lines that the settings, preferences and reporting classes log through slf4j ("Core",
 * "ConfigProperties", "Metrics", "Filestore") on to the agent's log: debug and trace lines to its
 * trace level, the others to its log, each prefixed with the logger name. The settings that set up
 * the agent's log are read (and log) before it is ready: those lines wait until the start calls start().
 */
public class RebelLogServiceProvider implements SLF4JServiceProvider {

  private static final List early = new ArrayList();
  private static boolean started;

  public static void start() {
    synchronized (early) {
      started = true;
      for (int i = 0; i < early.size(); i++) {
        RebelLog.log((String) early.get(i));
      }
      early.clear();
    }
  }

  private final IMarkerFactory markerFactory = new BasicMarkerFactory();
  private final MDCAdapter mdcAdapter = new BasicMDCAdapter();

  private final ILoggerFactory loggerFactory = new ILoggerFactory() {
    public Logger getLogger(String name) {
      return new RebelLogLogger(name);
    }
  };

  public ILoggerFactory getLoggerFactory() {
    return loggerFactory;
  }

  public IMarkerFactory getMarkerFactory() {
    return markerFactory;
  }

  public MDCAdapter getMDCAdapter() {
    return mdcAdapter;
  }

  public String getRequestedApiVersion() {
    return "2.0.99";
  }

  public void initialize() {
  }

  static class RebelLogLogger extends LegacyAbstractLogger {

    RebelLogLogger(String name) {
      this.name = name;
    }

    public boolean isTraceEnabled() {
      return RebelLog.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
      return RebelLog.isTraceEnabled();
    }

    public boolean isInfoEnabled() {
      return !started || RebelLog.isEnabled();
    }

    public boolean isWarnEnabled() {
      return !started || RebelLog.isEnabled();
    }

    public boolean isErrorEnabled() {
      return !started || RebelLog.isEnabled();
    }

    protected String getFullyQualifiedCallerName() {
      return null;
    }

    protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] args, Throwable t) {
      String line = "[" + name + "] " + level + " " + MessageFormatter.basicArrayFormat(msg, args);
      synchronized (early) {
        if (!started) {
          if (level != Level.DEBUG && level != Level.TRACE) early.add(t == null ? line : line + ": " + t);
          return;
        }
      }
      if (level == Level.DEBUG || level == Level.TRACE) {
        RebelLog.trace(line);
        if (t != null) RebelLog.errorTrace(t);
      } else {
        RebelLog.log(line);
        if (t != null) RebelLog.error(t);
      }
    }
  }
}
