package org.zeroturnaround.javarebel.hibernate;

import java.util.Map;

/**
 * Hibernate's SQL statement logger at run time; see SqlStatementLoggerCBP. Takes the show and
 * format flags again from the given settings.
 */
public interface JrSqlStatementLogger {
  void jrUpdate(Map configValues);
}
