/*
 * Runs DirWatcher against real temp dirs, with short sleeps between file actions and checks. In
 * these tests a reported change is seen once: the next query after it finds nothing. The
 * class-level setup installs configuration and logger proxies only when none is set, so instances
 * set earlier are kept.
 */
package org.zeroturnaround.javarebel.watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class DirWatcherTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Quiet settings and log as the agent start would set them: check interval 0, logging off. */
  @BeforeClass
  public static void factories() {
    if (ConfigurationFactory.getInstance() == null) {
      ConfigurationFactory.setInstance((Configuration) quiet(Configuration.class));
    }
    if (LoggerFactory.getInstance() == null) {
      LoggerFactory.setInstance((Logger) quiet(Logger.class));
    }
  }

  /**
   * Answers 0 for int, false for boolean, the proxy itself for methods returning its own type, and
   * null otherwise; for example, an int interval getter gives 0.
   */
  static Object quiet(final Class type) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        Class r = m.getReturnType();
        if (r == int.class) return Integer.valueOf(0);
        if (r == boolean.class) return Boolean.FALSE;
        return r == type ? proxy : null;
      }
    });
  }

  static void write(File f, String text) throws Exception {
    FileOutputStream out = new FileOutputStream(f);
    // UTF-8 bytes so the written content does not depend on the default charset.
    out.write(text.getBytes("UTF-8"));
    out.close();
  }

  @Test
  public void reportsCreateChangeAndDeleteOnceEach() throws Exception {
    File dir = tmp.newFolder("watched");
    new File(dir, "sub").mkdir();
    write(new File(dir, "old.txt"), "old");
    // Files already there, old.txt and sub, form the baseline, so the first check finds no change.
    DirWatcher watcher = DirWatcher.make(dir, null);
    Thread.sleep(20);
    assertFalse(watcher.hasChanged());

    // Paths come back relative to the watched root with '/' separators, as "sub/a.txt" for
    // dir/sub/a.txt.
    File f = new File(dir, "sub/a.txt");
    write(f, "one");
    Thread.sleep(20);
    assertEquals(Collections.singleton("sub/a.txt"), watcher.getAddedOrChangedPaths());
    Thread.sleep(20);
    // An immediate second query is empty: a reported path is not reported again.
    assertTrue(watcher.getAddedOrChangedPaths().isEmpty());

    long before = f.lastModified();
    write(f, "two");
    // Pushed 5 seconds forward so the rewrite has a different timestamp from the creation even on
    // coarse file clocks.
    f.setLastModified(before + 5000);
    Thread.sleep(20);
    assertEquals(Collections.singleton("sub/a.txt"), watcher.getAddedOrChangedPaths());
    Thread.sleep(20);
    assertFalse(watcher.hasChanged());

    // A deletion is checked through hasChanged, which turns true once and false on the next query.
    assertTrue(f.delete());
    Thread.sleep(20);
    assertTrue(watcher.hasChanged());
    Thread.sleep(20);
    assertFalse(watcher.hasChanged());
  }

  @Test
  public void deletedRootReportsItsFilesGone() throws Exception {
    File dir = tmp.newFolder("cleaned");
    File f = new File(dir, "a.txt");
    write(f, "a");
    DirWatcher watcher = DirWatcher.make(dir, null);
    // Removing the root itself still shows as a change for the file that was in it.
    assertTrue(f.delete() && dir.delete());
    Thread.sleep(20);
    assertTrue(watcher.hasChanged());
  }

  @Test
  public void relevantFileEditedStaysRelevantIsReported() throws Exception {
    File dir = tmp.newFolder("filtered");
    File f = new File(dir, "a.txt");
    write(f, "keep one");
    // The filter gets each file's path and bytes; only content starting with "keep" passes, and
    // "keep two" still does, so the edit is reported.
    DirWatcher watcher = DirWatcher.make(dir, null, new ResourceByteFilter() {
      public boolean accept(String path, byte[] bytes) {
        return new String(bytes).startsWith("keep");
      }
    });
    long before = f.lastModified();
    write(f, "keep two");
    f.setLastModified(before + 5000);
    Thread.sleep(20);
    assertEquals(Collections.singleton("a.txt"), watcher.getAddedOrChangedPaths());
  }
}
