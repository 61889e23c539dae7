package org.zeroturnaround.javarebel.integration.dozer;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * example.DozerApp under the packaged agent: a field added to its mapping XML while it runs is
 * mapped on the next map call.
 */
public class DozerPluginIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void changedMappingXmlMapsNewFieldOnNextMap() throws Exception {
    String out = ItSupport.run(tmp.getRoot(), tmp.newFolder("conf"), "example.DozerApp",
        new String[] { "dozer-", "commons-beanutils-", "commons-lang3-", "jcl-over-slf4j-", "slf4j-api-" }, tmp.getRoot() + "/conf");

    assertTrue(out, out.contains("Plugin 'Dozer Plugin' (dozer_plugin) registered."));
    assertTrue(out, out.contains("city before: null"));
    assertTrue(out, out.contains("city after: Tartu"));
  }
}
