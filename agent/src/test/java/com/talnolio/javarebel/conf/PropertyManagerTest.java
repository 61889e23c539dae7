/*
 * Tests PropertyManager reading the settings file named by the rebel properties system property.
 * Placeholders resolve against system properties and against other entries of the same file, while
 * unknown ones stay as written. A path that is a directory or does not exist must give null
 * values, not an exception. The property is cleared after each test so one test's file never
 * reaches the next.
 */
package com.talnolio.javarebel.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static {
    System.setProperty(RebelProperties.PROPERTY_REBEL_BASE, new File("target/rebel-base").getAbsolutePath());
  }

  @After
  public void clear() {
    System.clearProperty(RebelProperties.PROPERTY_REBEL_PROPERTIES);
  }

  @Test
  public void expandsPlaceholdersInTheSettingsFile() throws Exception {
    File file = tmp.newFile("settings.properties");
    FileOutputStream out = new FileOutputStream(file);
    // t.b refers to t.a, so expansion chains: t.a becomes home/x and t.b becomes home/x/y; t.c has
    // no source and stays literal.
    out.write("t.a=${user.home}/x\nt.b=${t.a}/y\nt.c=${t.no.such}\n".getBytes("ISO-8859-1"));
    out.close();
    System.setProperty(RebelProperties.PROPERTY_REBEL_PROPERTIES, file.getPath());

    PropertyManager manager = new PropertyManager(new PropertyResolver());
    String home = System.getProperty("user.home");
    assertEquals(home + "/x", manager.getProperty("t.a"));
    assertEquals(home + "/x/y", manager.getProperty("t.b"));
    assertEquals("${t.no.such}", manager.getProperty("t.c"));
  }

  @Test
  public void unreadableOrMissingSettingsFileIsNotThrown() throws Exception {
    // A directory where the file is expected must not make the constructor throw.
    System.setProperty(RebelProperties.PROPERTY_REBEL_PROPERTIES, tmp.newFolder("a-directory").getPath());
    assertNull(new PropertyManager(new PropertyResolver()).getProperty("t.unset"));
    System.setProperty(RebelProperties.PROPERTY_REBEL_PROPERTIES, new File(tmp.getRoot(), "missing").getPath());
    assertNull(new PropertyManager(new PropertyResolver()).getProperty("t.unset"));
  }
}
