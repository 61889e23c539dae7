/*
 * Queues log entries from any caller and writes them to one log file from a single daemon thread.
 * logText and logBinary only enqueue, and run takes each entry and hands it to writeText or
 * writeBinary. The private constructor runs once during class initialization. It picks the file,
 * writes the header and, when encryption is on, writes a session key wrapped by encrypt. Encrypted
 * text and every binary entry go through that session key and are stored as Base64 chunks between
 * marker lines.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import com.talnolio.licensing.LogKeyProvider;

/**
 * Global asynchronous log writer. Writes queued log entries to a log file.
 * 
 */

public class LogWriter extends Thread {
  private static final long               startTime        = System.currentTimeMillis();
  private static final String             lineSeparator    = System.getProperty("line.separator");
  /**
   * Read before instance is created, because static fields initialize in textual order and the
   * constructor depends on this value.
   */
  private static volatile String          logFilePath      = RebelConfig.getProperty("rebel.log.file");

  private static final String             headerMarker     = new StringBuffer().append("-------- HEADER --------").append(
                                                             lineSeparator).toString();
  private static final String             versionMarker    = new StringBuffer().append("VERSION 2").append(
                                                             lineSeparator).toString();
  private static final String             eofHeaderMarker  = new StringBuffer().append("-------- EOF HEADER --------").append(
                                                             lineSeparator).toString();

  private static final String             chunkHeaderMarker     = new StringBuffer().append(
                                                                    "-------- CHUNK HEADER --------").append(
                                                                    lineSeparator).toString();
  
  private static final String             base64ChunkMarker     = new StringBuffer().append(
                                                                    "-------- BASE64 CHUNK --------").append(
                                                                    lineSeparator).toString();
  private static final String             eofBase64ChunkMarker  = new StringBuffer().append(
                                                                    "-------- EOF BASE64 CHUNK --------").append(
                                                                    lineSeparator).toString();
  
  private static final MessageQueue       queue            = new MessageQueue();
  /**
   * Declared after the queue and the markers so that they already hold their values when this
   * constructor runs and the thread starts.
   */
  private static final LogWriter          instance         = new LogWriter();
  private volatile FileWriter             writer           = null;
  private volatile ByteTransform          encryptor        = null;

  static {
    // As a daemon the thread does not keep the JVM alive, and it starts only after the constructor
    // has set writer and encryptor.
    instance.setDaemon(true);
    instance.start();
  }
  

  public void run() {
    while (true) {
      try {
        // Entries that are neither TextLogEntry nor NamedResource are taken from the queue and
        // dropped.
        ResourceBase entry = (ResourceBase) queue.take();
        if (entry instanceof TextLogEntry) {
          TextLogEntry t = (TextLogEntry) entry;
          writeText(t.text, t.encrypted);
        }
        else if (entry instanceof NamedResource) {
          NamedResource b = (NamedResource) entry;
          writeBinary(b.name, b.data);
        } 
      }
      catch (InterruptedException e) {
        // An interrupt is printed and the loop continues, so the thread never exits on its own.
        e.printStackTrace();
      }
    }
  }
  
  private LogWriter() {
    try {
      File file = logFilePath == null ? null : new File(logFilePath);
      final File defaultFile = createDefaultLogFile();

      // Without a configured path, or when the path is a directory, the default file next to
      // ErrorWrapper's location is used.
      if (file == null || file.isDirectory())
        file = defaultFile;

      try {
        if (!file.exists())
          file.createNewFile();
      } catch (IOException e) {
        // Make sure this is not the default file
        if (defaultFile.equals(file))
          throw e;
        
        // Write a message directly to the standard output regardless of the
        // STDOUT_DISABLED flag
        System.out.println(LogNames.getLogName() + ": Could not log to file: " + file);
        
        // Try to log to default file
        file = createDefaultLogFile();

        if (!file.exists())
          file.createNewFile();
      }

      // FileWriter(File) replaces any existing content, so each run starts the file again with a
      // new header.
      writer = new FileWriter(file);

      // Don't display log messages if the STDOUT_DISABLED flag is set
      if (!RebelLog.STDOUT_DISABLED)
        System.out.println(LogNames.getLogName() + ": Starting logging to file: " + file);

      writer.write(headerMarker);
      writer.write(versionMarker);
      writer.write(eofHeaderMarker);
      if (RebelLog.ENCRYPTION_ENABLED) {
        // A fresh session key is made for each log file and is kept in encryptor for all later
        // encrypted writes.
        encryptor = KeyGenerator.generateKey();
        // The session key's bytes, wrapped by encrypt with the LogKeyProvider key, become the
        // first Base64 chunk after the header.
        writeBase64Chunk(encrypt(encryptor.getData()));
      }
    }
    catch (Throwable e) {
      // Any setup failure turns file logging off, and writer or encryptor may remain null.
      RebelLog.FILE_ENABLED = false;

      System.err.println(LogNames.getLogName() + ": Unable to initialize logging facility. See the exception. This is not fatal.");
      e.printStackTrace();
    }
  }
  
  /**
   * Builds the path of a file named LogNames' base name plus ".log" in the parent directory of
   * ErrorWrapper's location.
   */
  private static File createDefaultLogFile() {
    return new File(ErrorWrapper.getLocation().getParentFile(), LogNames.getLogFileBaseName() + ".log");
  }
  
  public static void logText(String text, boolean encrypted) {
    try {
      if (queue != null)
        queue.put(new TextLogEntry(text, encrypted), 50L);
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  private static void writeText(String text, boolean encrypted) {
    try {
      StringBuffer sb = new StringBuffer();
      sb.append('[');
      // The prefix is the number of milliseconds since this class was loaded, so text logged 1523
      // ms after load becomes "[1523] text".
      sb.append((System.currentTimeMillis() - startTime));
      sb.append("] ");
      sb.append(text);
      String str = sb.toString();
      
      if (encrypted) {
        // Encrypted text is converted with the platform default charset, encrypted with the
        // session key and stored as a chunk instead of a plain line.
        byte[] enc = instance.encryptor.transform(str.getBytes());
        instance.writeBase64Chunk(enc);
      }
      else {
        FileWriter w = instance.writer;
        try {
          w.write(str);
          w.write(lineSeparator);
        }
        finally {
          // The flush runs even if a write fails, so whatever was written reaches the file.
          w.flush();
        }
      }
    }
    catch (Throwable e) {
      // Failures, including a missing writer or encryptor, are printed and swallowed so that the
      // thread keeps running.
      System.out.println(LogNames.getLogName() + ": Unable to write log entry. See exception. This is not fatal.");
      e.printStackTrace();
    }
  }
  
  public static void logBinary(String name, byte[] data) {
    try {
      if (queue != null)
        queue.put(new NamedResource(name, data), 50L);
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes a chunk header and a NAME line, then the data. Binary data is always encrypted with the
   * session key, whatever the encryption setting.
   */
  private static void writeBinary(String name, byte[] data) {
    try {
      FileWriter w = instance.writer;
      w.write(chunkHeaderMarker);
      w.write("NAME ");
      w.write(name);
      w.write(lineSeparator);
      byte[] enc = instance.encryptor.transform(data);
      instance.writeBase64Chunk(enc);
    }
    catch (Throwable e) {
      System.out.println(LogNames.getLogName() + ": Unable to write log entry. See exception. This is not fatal.");
      e.printStackTrace();
    }
  }

  /**
   * A chunk is laid out as a line separator, the BASE64 CHUNK marker, the Base64 text, a line
   * separator and the EOF marker.
   */
  private void writeBase64Chunk(byte[] bytes) throws IOException {
    try {
      FileWriter w = writer;
      w.write(lineSeparator);
      w.write(base64ChunkMarker);
      w.write(Base64Encoder.encode(bytes));
      w.write(lineSeparator);
      w.write(eofBase64ChunkMarker);
    }
    finally {
      try {
        // Errors from flush are printed and not thrown, so an exception from the writes above
        // still propagates.
        writer.flush();
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Encrypts the whole array in one process call, using a CipherEngine keyed by
   * LogKeyProvider.getKey() with a ByteSink as its output.
   */
  private static byte[] encrypt(byte[] bytes) throws Exception {
    ByteSink sink = new ByteSink();
    BlockCipher engine = new CipherEngine(sink);
    engine.init(true, LogKeyProvider.getKey());
    return engine.process(bytes, 0, bytes.length);
  }

}
