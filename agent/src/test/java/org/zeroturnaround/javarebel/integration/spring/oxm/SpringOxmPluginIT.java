package org.zeroturnaround.javarebel.integration.spring.oxm;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * example.SpringOxmApp under the packaged agent: an XStream alias added to the marshaller's bean
 * definition in a rebel.xml class path dir is used by the next marshal.
 */
public class SpringOxmPluginIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aliasAddedToBeanDefinitionIsUsedByNextMarshal() throws Exception {
    File app = tmp.newFolder("app");
    ItSupport.write(new File(app, "rebel.xml"), "<application><classpath><dir name=\"" + app + "\"/></classpath></application>");
    String out = ItSupport.run(tmp.getRoot(), app, "example.SpringOxmApp", new String[] { "spring-core-", "spring-jcl-",
        "spring-beans-", "spring-context-", "spring-aop-", "spring-expression-", "spring-oxm-", "xstream-", "mxparser-",
        "xmlpull-" }, app.toString());

    assertTrue(out, out.contains("Plugin 'Spring OXM Plugin' (spring_plugin) registered."));
    assertTrue(out, out.contains("before: <example.SpringOxmApp_-Person><name>Ann</name></example.SpringOxmApp_-Person>"));
    assertTrue(out, out.contains("after: <person><name>Ann</name></person>"));
  }
}
