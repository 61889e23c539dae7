package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import com.talnolio.javarebel.conf.RebelProperties;

public class RebelXmlConfigTest {

  static {
    System.setProperty(RebelProperties.PROPERTY_REBEL_BASE, new File("target/rebel-base").getAbsolutePath());
  }

  @Test
  public void classpathDirsOnlyInOrderWithPropertiesExpanded() throws Exception {
    System.setProperty("rxc.root", "/r");
    String xml = "<application><name>a</name><classpath><dir name=\"${rxc.root}/b\"/><jar name=\"x.jar\"/>"
        + "<dir name=\" /r/a \"/></classpath><web><link target=\"/\"><dir name=\"/w\"/></link></web></application>";
    RebelXmlConfig config = RebelXmlConfig.parse(xml.getBytes("UTF-8"), "test");
    assertEquals(Arrays.asList(new File[] { new File("/r/b"), new File("/r/a") }), config.getExtras().getClasspathDirs());
    assertEquals(Arrays.asList(new File[] { new File("/w") }), config.getExtras().getWebDirs());
    assertNull(RebelXmlConfig.parse("<application><name>a</name></application>".getBytes("UTF-8"), "test").getExtras());
  }
}
