/*
 * Checks how rebel.xml text turns into directory lists, and how a deployed directory or jar is
 * mapped to the directories its rebel.xml names. RebelXmlConfig.parse keeps only classpath dir
 * entries, in document order, with ${...} system properties expanded and surrounding blanks
 * trimmed; web link dirs form their own list. RebelXmlIntegrationFactory reads the rebel.xml at
 * the root of a deployed directory or jar and returns one source over each named dir. The rebel
 * base property is set in a static block, so it is in place before either test runs.
 */
package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

import com.talnolio.javarebel.conf.RebelProperties;

public class RebelXmlConfigTest {

  static {
    // Set once, as the class initialises, so every test in this class sees the same base under
    // target.
    System.setProperty(RebelProperties.PROPERTY_REBEL_BASE, new File("target/rebel-base").getAbsolutePath());
  }

  @Test
  public void classpathDirsOnlyInOrderWithPropertiesExpanded() throws Exception {
    // The first dir entry uses ${rxc.root}, so "${rxc.root}/b" must come out as /r/b.
    System.setProperty("rxc.root", "/r");
    // The jar entry must be skipped and " /r/a " must be trimmed, so the expected classpath dirs
    // are /r/b then /r/a, in the order written.
    String xml = "<application><name>a</name><classpath><dir name=\"${rxc.root}/b\"/><jar name=\"x.jar\"/>"
        + "<dir name=\" /r/a \"/></classpath><web><link target=\"/\"><dir name=\"/w\"/></link></web></application>";
    RebelXmlConfig config = RebelXmlConfig.parse(xml.getBytes("UTF-8"), "test");
    assertEquals(Arrays.asList(new File[] { new File("/r/b"), new File("/r/a") }), config.getExtras().getClasspathDirs());
    assertEquals(Arrays.asList(new File[] { new File("/w") }), config.getExtras().getWebDirs());
    // Without a classpath or web element, getExtras is null rather than an object with empty
    // lists.
    assertNull(RebelXmlConfig.parse("<application><name>a</name></application>".getBytes("UTF-8"), "test").getExtras());
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The rebel.xml at the root of a deployed directory or archive names the dirs that stand in for
   * its contents; without one the deployed contents stay.
   */
  @Test
  public void deployedDirOrArchiveMapsToItsRebelXmlDirs() throws Exception {
    // Only a/B.class exists under src, so acceptPath, getAllPaths and a missing a/C.class can all
    // be checked against that single file.
    File src = tmp.newFolder("src");
    new File(src, "a").mkdir();
    new File(src, "a/B.class").createNewFile();
    byte[] xml = ("<application><classpath><dir name=\"" + src + "\"/></classpath></application>").getBytes("UTF-8");
    File deployed = tmp.newFolder("deployed");
    FileOutputStream out = new FileOutputStream(new File(deployed, "rebel.xml"));
    out.write(xml);
    out.close();
    // The jar holds the same rebel.xml bytes as a root entry, so the directory and the archive
    // must give identical sources.
    File jar = tmp.newFile("deployed.jar");
    JarOutputStream jout = new JarOutputStream(new FileOutputStream(jar));
    jout.putNextEntry(new ZipEntry("rebel.xml"));
    jout.write(xml);
    jout.close();

    File[] roots = { deployed, jar };
    for (int i = 0; i < roots.length; i++) {
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(roots[i]);
      assertEquals(1, sources.length);
      assertEquals(src, sources[0].getDir());
      assertTrue(sources[0].acceptPath("a/B.class"));
      assertFalse(sources[0].acceptPath("a/C.class"));
      assertEquals(Collections.singleton("a/B.class"), sources[0].getAllPaths());
    }
    // A folder with no rebel.xml gives null, not an empty array, which leaves the deployed
    // contents in use.
    assertNull(RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(tmp.newFolder("plain")));
  }
}
