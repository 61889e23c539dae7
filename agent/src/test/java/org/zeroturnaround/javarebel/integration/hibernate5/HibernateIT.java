package org.zeroturnaround.javarebel.integration.hibernate5;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.javarebel.java4.ItSupport;

/**
 * Starts example.HibernateApp under the packaged agent: a Tomcat WebappClassLoader of a dir with
 * META-INF/persistence.xml and a rebel.xml loads the entity model.Item from the rebel.xml class path
 * dir. Item's @Transient isbn is recompiled as a @OneToMany (a refused mapping), then as mapped: each
 * time the licence refusal holds the new class back until the app reloads it. After the refused
 * mapping is reloaded both factories keep serving the old mapping; after the fixed one they
 * reconfigure (the SessionFactory built from a Configuration too): isbn is stored and read. Every
 * Hibernate processor of a class loaded on the way applies (none is logged as failed).
 */
public class HibernateIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final StringBuilder transcript = new StringBuilder();

  @Test
  public void factoriesReconfigureOnReloadedEntityAfterRefusedMapping() throws Exception {
    File web = tmp.newFolder("web");
    File app = tmp.newFolder("app");
    write(new File(web, "rebel.xml"), "<application><classpath><dir name=\"" + app + "\"/></classpath></application>");
    write(new File(web, "META-INF/persistence.xml"), "<persistence xmlns=\"http://xmlns.jcp.org/xml/ns/persistence\""
        + " version=\"2.1\"><persistence-unit name=\"pu\"><provider>org.hibernate.jpa.HibernatePersistenceProvider</provider>"
        + "<class>model.Item</class><properties><property name=\"javax.persistence.jdbc.url\" value=\"jdbc:h2:mem:emf\"/>"
        + "<property name=\"hibernate.hbm2ddl.auto\" value=\"update\"/></properties></persistence-unit></persistence>");
    compile(web, "@Transient", "v1");
    compile(app, "@Transient", "v1");
    String cp = CLASSES + File.pathSeparator + jars(".*/(hibernate-|jboss-logging|jboss-transaction|byte-buddy|antlr|jandex"
        + "|classmate|javax\\.activation|jaxb-|txw2|istack|stax-ex|FastInfoset|javax\\.persistence|h2-|(catalina|juli|coyote)-6)[^/]*\\.jar");
    Process p = start(tmp.getRoot(), cp, new String[] { refusingLicenceServer(), "example.HibernateApp", web.getPath() });
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
    OutputStream in = p.getOutputStream();
    try {
      expect(out, transcript, "read=emf1/null,sf1/null item=v1");
      Thread.sleep(1000); // a newer time stamp than the first class file
      compile(app, "@OneToMany", "v2");
      nextRoundRefused(in, out, transcript, "read=emf2/null,sf2/null item=v1");
      reload(in, out, "read=emf3/null,sf3/null item=v2");
      Thread.sleep(1000);
      compile(app, "", "v3");
      nextRoundRefused(in, out, transcript, "read=emf4/null,sf4/null item=v2");
      reload(in, out, "read=emf5/emf5,sf5/sf5 item=v3");
      String log = log(tmp.getRoot());
      assertTrue(log, log.contains("Illegal attempt to map a non collection as a @OneToMany"));
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.hibernate5.cbp.ConfigurationCBP"));
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.hibernate5.cbp.SessionFactoryImplCBP"));
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.hibernate5.cbp.XmlMappingBinderAccessCBP"));
      assertFalse(log, log.contains("failed, leaving it unchanged"));
    } finally {
      p.destroy();
    }
  }

  /** Has the app reload Item (the refusal printed, as nextRoundRefused checked) and expects its round. */
  private void reload(OutputStream in, BufferedReader out, String line) throws Exception {
    in.write("reload\n".getBytes());
    in.flush();
    expect(out, transcript, line);
  }

  private void compile(File dir, String isbn, String version) throws Exception {
    ItSupport.compile(new File(tmp.getRoot(), "Item.java"), "package model; import javax.persistence.*; @Entity public class Item {"
        + " @Id @GeneratedValue public Long id; public String name; " + isbn + " public String isbn; public String describe() { return \"" + version + "\"; } }",
        "-cp", System.getProperty("java.class.path"), "-d", dir.getPath());
  }
}
