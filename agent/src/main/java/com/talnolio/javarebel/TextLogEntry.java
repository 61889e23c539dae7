package com.talnolio.javarebel;

/**
 * A line of text for the log file, optionally encrypted.
 */
class TextLogEntry extends ResourceBase {

  final String text;

  final boolean encrypted;

  TextLogEntry(String text, boolean encrypted) {
    this.text = text;
    this.encrypted = encrypted;
  }
}
