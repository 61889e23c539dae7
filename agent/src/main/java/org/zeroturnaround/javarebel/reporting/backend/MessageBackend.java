package org.zeroturnaround.javarebel.reporting.backend;

import java.io.IOException;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Delivers a message to where usage reports are collected.
 */
public interface MessageBackend {

  void sendMessage(ReportMessage message) throws IOException;
}
