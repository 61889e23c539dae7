/*
 * Keeps a map from string keys to byte arrays in memory and mirrors it to one file holding a
 * deflate-compressed record list. Every write first opens the file and takes an exclusive channel
 * lock (lock), reloads the map if the file changed since it was last read (update), applies the
 * change, rewrites the whole file (commit), and finally closes the file, which drops the lock
 * (unlock). Reads skip locking while the file's modification time is not newer than lastRead. The
 * fields data, lastRead and raf are shared by these steps, and update and commit need raf to have
 * been opened by lock first.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.OverlappingFileLockException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.LoggerFactory;

/**
 * simple file based key/value store.
 *
 * Features:
 * - never removes any values, just sets them to null
 * - cross process safe
 *
 */
class FileStore {

  static final String STORE_ENCODING = "UTF-8";

                                                          /**
                                                           * Set by the system property
                                                           * rebel.enable_test_hacks; when on, any get, put or
                                                           * transaction taking over 20 seconds prints the
                                                           * elapsed time and a stack trace to stderr.
                                                           */
                                                          private static final boolean TEST_MODE = "true".equals(System.getProperty("rebel.enable_test_hacks"));


  static {
    // loads the Commit and DeflaterOutputStream classes ahead of use
    new FileStore(null).new Commit();
    new DeflaterOutputStream(new ByteArrayOutputStream());
  }

  private final File file;

  /**
   * Cached copy of the file; removed keys stay here mapped to null, and update replaces the whole
   * map with a fresh one.
   */
  private Map<String, byte[]> data = new HashMap<String, byte[]>();

  /**
   * File modification time seen at the last read or write; a newer time on the file means it must
   * be reloaded.
   */
  private long lastRead = 0;

  /**
   * Open only between lock and unlock; closing it releases the file lock.
   */
  private RandomAccessFile raf;

  public FileStore(File file) {
    this.file = file;
  }

  /**
   * Touches the file only when it looks newer than the cache, otherwise answers from memory;
   * absent and removed keys both give null.
   */
  public synchronized byte[] get(String key) {
                                                            long start = System.currentTimeMillis();
    try {
      if (needsUpdate()) {
        lock();
        update();
      }
      return data.get(key);
    } finally {
      // Also runs when no lock was taken; unlock does nothing while raf is null.
      unlock();
                                                              if (TEST_MODE) {
                                                                if (start + 20000L < System.currentTimeMillis()) {
                                                                  System.err.println("Problem: it toke " + (System.currentTimeMillis() - start) + "ms on get prefs!");
                                                                  new Throwable().printStackTrace();
                                                                }
                                                              }
    }
  }

  /**
   * Reloads before writing so the whole-file rewrite keeps changes made through other instances
   * since the last read.
   */
  public synchronized void put(String key, byte[] value) {
                                                            long start = System.currentTimeMillis();
    try {
      lock();
      update();
      data.put(key, value);
      commit();
    } finally {
      unlock();
                                                              if (TEST_MODE) {
                                                                if (start + 20000L < System.currentTimeMillis()) {
                                                                  System.err.println("Problem: it toke " + (System.currentTimeMillis() - start) + "ms on put prefs!");
                                                                  new Throwable().printStackTrace();
                                                                }
                                                              }
    }
  }

  /**
   * A null value is dropped by marshal, so the key leaves the file while staying in the cache as
   * null.
   */
  public void remove(String key) {
    put(key, null);
  }

  /**
   * Sets values to null rather than removing keys, so replacing values of existing keys does not
   * structurally change the map being iterated.
   */
  public void clear() {
    runTransaction(new PreferencesOperation() {
      @Override
      public void execute(Map<String, byte[]> data) {
        for (String key : data.keySet()) {
          data.put(key, null);
        }
      }
    });
  }

  /**
   * The operation gets the live cached map, and whatever it leaves there is written back under the
   * same lock.
   */
  public synchronized void runTransaction(PreferencesOperation transaction) {
                                                            long start = System.currentTimeMillis();
    try {
      lock();
      update();
      transaction.execute(data);
      commit();
    } catch (RuntimeException e) {
      // handle java.nio.channels.FileLockInterruptionException
      if (e.getCause() instanceof FileLockInterruptionException) {
        LoggerFactory.getLogger("Filestore").info("Transaction failed: " + e.getMessage(), e.getCause());
      } else {
        throw e;
      }
    } finally {
      unlock();
                                                              if (TEST_MODE) {
                                                                if (start + 20000L < System.currentTimeMillis()) {
                                                                  System.err.println("Problem: it toke " + (System.currentTimeMillis() - start) + "ms on trans prefs!");
                                                                  new Throwable().printStackTrace();
                                                                }
                                                              }
    }
  }

  private void unlock() {
    if (raf != null) {
      try {
        raf.close();
        raf = null;
      } catch (IOException e) {
      }
    }
  }

  private void lock() {
    // Each file step runs inside doPrivileged so it uses this code's permissions when a security
    // manager is active.
    AccessController.doPrivileged(new Lock());
  }

  private boolean needsUpdate() {
    return AccessController.doPrivileged(new NeedsUpdate());
  }

  private void update() {
    AccessController.doPrivileged(new Update());
  }

  private void commit() {
    AccessController.doPrivileged(new Commit());
  }

  /**
   * Each non-null entry becomes a 4-byte big-endian key length, the UTF-8 key, a 4-byte value
   * length and the value; for key "a" and value {7} that is 00 00 00 01 61 00 00 00 01 07, ten
   * bytes, before deflating.
   */
  private static byte[] marshal(Map<String, byte[]> data) throws IOException {
    ByteBuffer intBuf = ByteBuffer.allocate(4);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    
    for (Map.Entry<String, byte[]> e : data.entrySet()) {
      if (e.getValue() != null) {
        byte[] b = e.getKey().getBytes(STORE_ENCODING);
        // Resets the position so the same 4-byte buffer is reused for every length.
        intBuf.clear();
        intBuf.putInt(b.length);
        bos.write(intBuf.array());
        bos.write(b);
        
        b = e.getValue();
        intBuf.clear();
        intBuf.putInt(b.length);
        bos.write(intBuf.array());
        bos.write(b);
      }
    }
    
    // No live entries gives a zero-length file with no deflate header, which lock and unmarshal
    // read as an empty store.
    if(bos.size() == 0) return new byte[0];    

    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    DeflaterOutputStream in = new DeflaterOutputStream(compressed);
    in.write(bos.toByteArray());
    in.close();    
    return compressed.toByteArray();
  }

  /**
   * Inflates the buffer fully, then reads length-prefixed key and value pairs until none remain;
   * needs raf open, since a read failure truncates the file to zero length and returns an empty
   * map.
   */
  private Map<String, byte[]> unmarshal(byte[] buffer) {
    Map<String, byte[]> map = new HashMap<String, byte[]>();

    if (buffer.length == 0) {
      return map;
    }

    try {
      InputStream in = new InflaterInputStream(new ByteArrayInputStream(buffer));

      ByteArrayOutputStream decompressed = new ByteArrayOutputStream();

      try {
        copy(in, decompressed);
      } finally {
        in.close();
      }

      ByteBuffer dbuf = ByteBuffer.wrap(decompressed.toByteArray());

      while (dbuf.hasRemaining()) {
        byte[] b = new byte[dbuf.getInt()];
        dbuf.get(b);
        byte[] value = new byte[dbuf.getInt()];
        dbuf.get(value);
        map.put(new String(b, STORE_ENCODING), value);
      }

    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      LoggerFactory.getLogger("Filestore").error("Failed to read file store", e);
      try {
        raf.setLength(0);
      } catch (IOException e2) {
      }
    }

    return map;
  }


  /**
   * Copies in 4 KiB chunks until read returns -1.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024 * 4];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }

  /**
   * Creates the file and its parent directories if missing, opens it read-write and waits for an
   * exclusive lock on the whole channel.
   */
  private class Lock implements PrivilegedAction<Void> {

    public Void run() {
      try {
        if (!file.exists()) {
          file.getParentFile().mkdirs();
          file.createNewFile();
        }

        raf = new RandomAccessFile(file, "rw");

        while (true) {
          try {
            raf.getChannel().lock();
            break;
          } catch (OverlappingFileLockException e) {
            // busy lock
            Thread.yield();
          }
        }
        // An empty file means the store is empty; clearing here drops stale entries even if its
        // modification time would not trigger a reload.
        if (raf.length() == 0) {
          data.clear();
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      return null;
    }
  }

  private class NeedsUpdate implements PrivilegedAction<Boolean> {

    public Boolean run() {
      // A missing file has modification time 0, so with lastRead still 0 no reload happens.
      return file.lastModified() > lastRead;
    }
  }

  private class Update implements PrivilegedAction<Void> {

    public Void run() {
      if (file.lastModified() > lastRead) {
        try {
          // The file length is cast to int, so the whole file is read into one array.
          byte[] buf = new byte[(int) raf.length()];
          raf.read(buf);
          data = unmarshal(buf);
          lastRead = file.lastModified();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
      return null;
    }
  }

  private class Commit implements PrivilegedAction<Void> {

    public Void run() {
      try {
        byte[] marshalled = marshal(data);

        // Truncates to the new size before writing so a shorter record list leaves no old bytes at
        // the end.
        raf.setLength(marshalled.length);
        raf.seek(0);
        raf.write(marshalled);
        // Moves the modification time one second ahead so it exceeds other instances' lastRead
        // even when times are kept in whole seconds.
        file.setLastModified(file.lastModified() + 1000);
        // Records its own write so this instance does not reload what it just wrote.
        lastRead = file.lastModified();

      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      return null;
    }
  }
}
