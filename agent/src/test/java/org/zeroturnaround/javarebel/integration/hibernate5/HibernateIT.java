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
 * dir. Item gets a new mapped field and is
 * recompiled while the app runs: the licence refusal holds the new class back and both factories
 * keep serving the old one. Every Hibernate processor of a class loaded on the way applies (none
 * is logged as failed).
 */
public class HibernateIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final StringBuilder transcript = new StringBuilder();

  @Test
  public void recompiledEntityKeepsOldFactoriesServing() throws Exception {
    File web = tmp.newFolder("web");
    File app = tmp.newFolder("app");
    write(new File(web, "rebel.xml"), "<application><classpath><dir name=\"" + app + "\"/></classpath></application>");
    write(new File(web, "META-INF/persistence.xml"), "<persistence xmlns=\"http://xmlns.jcp.org/xml/ns/persistence\""
        + " version=\"2.1\"><persistence-unit name=\"pu\"><provider>org.hibernate.jpa.HibernatePersistenceProvider</provider>"
        + "<class>model.Item</class><properties><property name=\"javax.persistence.jdbc.url\" value=\"jdbc:h2:mem:emf\"/>"
        + "<property name=\"hibernate.hbm2ddl.auto\" value=\"update\"/></properties></persistence-unit></persistence>");
    compile(web, "", "v1");
    compile(app, "", "v1");
    String cp = CLASSES + File.pathSeparator + jars(".*/(hibernate-|jboss-logging|jboss-transaction|byte-buddy|antlr|jandex"
        + "|classmate|javax\\.activation|jaxb-|txw2|istack|stax-ex|FastInfoset|javax\\.persistence|h2-|(catalina|juli|coyote)-6)[^/]*\\.jar");
    Process p = start(tmp.getRoot(), cp, new String[] { refusingLicenceServer(), "example.HibernateApp", web.getPath() });
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
    OutputStream in = p.getOutputStream();
    try {
      expect(out, transcript, "read=emf1,sf1 item=v1");
      Thread.sleep(1000); // a newer time stamp than the first class file
      compile(app, "public String note;", "v2");
      nextRoundRefused(in, out, transcript, "read=emf2,sf2 item=v1");
      String log = log(tmp.getRoot());
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.hibernate5.cbp.ConfigurationCBP"));
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.hibernate5.cbp.SessionFactoryImplCBP"));
      assertTrue(log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.hibernate5.cbp.XmlMappingBinderAccessCBP"));
      assertFalse(log, log.contains("failed, leaving it unchanged"));
    } finally {
      p.destroy();
    }
  }

  private void compile(File dir, String field, String version) throws Exception {
    ItSupport.compile(new File(tmp.getRoot(), "Item.java"), "package model; import javax.persistence.*; @Entity public class Item {"
        + " @Id @GeneratedValue public Long id; public String name; " + field + " public String describe() { return \"" + version + "\"; } }",
        "-cp", System.getProperty("java.class.path"), "-d", dir.getPath());
  }
}
