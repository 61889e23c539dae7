package org.zeroturnaround.javarebel.integration.spring.beans;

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
 * Starts example.SpringXmlApp under the packaged agent with beans.xml (a bean, a placeholder
 * configurer, a PropertiesFactoryBean of app.properties, a bean whose value is an expression on it,
 * an MBeanExporter and a component scan) in a rebel.xml class path dir: the scanned package dir is
 * watched and a new @Component class compiled into it is found by the next getBean (a new class is
 * no reload, so the refused licence does not hold it back), a changed app.properties reaches the
 * next getBean of both, a changed property value reaches the next getBean and an MBean name added to
 * the exporter is registered, and a beans.xml that no longer parses is reported while the beans keep
 * their last values. A scanned component's @Qualifier("greeter") field recompiled to @Qualifier("echo"), and the @Bean
 * method of a scanned @Configuration class recompiled to return another value, are each held back by the refused licence
 * (the old ones keep serving); once the app reloads the class (the step the class watcher runs once the check passes),
 * the next getBean has the echo bean in the component and the new @Bean value, in the same context. Every processor of
 * a class loaded on the way applies (none is logged as failed).
 */
public class SpringXmlReloadIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final StringBuilder transcript = new StringBuilder();

  @Test
  public void changedBeanXmlReachesNextGetBean() throws Exception {
    File app = tmp.newFolder("app");
    write(new File(app, "rebel.xml"), "<application><classpath><dir name=\"" + app + "\"/></classpath></application>", 0);
    File xml = new File(app, "beans.xml");
    write(xml, beans("first"), 0);
    File props = new File(app, "app.properties");
    write(props, "greeting=hello", 0);
    compileFirst(app, "greeter", 0);
    compileConfig(app, "one", 0);
    String cp = app + File.pathSeparator + CLASSES + File.pathSeparator
        + jars(".*/spring-(core|jcl|beans|context|aop|expression)-[^/]*\\.jar");
    Process p = start(tmp.getRoot(), cp, new String[] { refusingLicenceServer(), "example.SpringXmlApp" });
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
    OutputStream in = p.getOutputStream();
    try {
      expect(out, transcript, line("first", "hello", "first+first,none,one"));
      compile(app, "Fresh", "", "public String toString() { return \"fresh\"; }");
      Thread.sleep(1000); // the file event service polls every half second
      in.write('\n');
      in.flush();
      expect(out, transcript, line("first", "hello", "first+first,fresh,one"));
      write(props, "greeting=bye", 2000);
      in.write('\n');
      in.flush();
      expect(out, transcript, line("first", "bye", "first+first,fresh,one"));
      write(xml, beans("second"), 4000);
      in.write('\n');
      in.flush();
      expect(out, transcript, line("second", "bye", "first+second,fresh,one"));
      write(xml, "<beans><bean id=\"greeter\"", 6000);
      in.write('\n');
      in.flush();
      expect(out, transcript, line("second", "bye", "first+second,fresh,one"));
      assertTrue(transcript.toString(), transcript.indexOf("Failed to reload Spring bean definitions") >= 0);
      compileFirst(app, "echo", 8000);
      Thread.sleep(1500); // class watchers recheck once the agent's check counter ticked
      nextRoundRefused(in, out, transcript, line("second", "bye", "first+second,fresh,one"));
      reload(in, "scanned.First");
      expect(out, transcript, line("second", "bye", "first+bye,fresh,one"));
      compileConfig(app, "two", 10000);
      Thread.sleep(1500); // class watchers recheck once the agent's check counter ticked
      nextRoundRefused(in, out, transcript, line("second", "bye", "first+bye,fresh,one"));
      reload(in, "scanned.Config");
      expect(out, transcript, line("second", "bye", "first+bye,fresh,two"));
      String log = log(tmp.getRoot());
      assertFalse(log, log.contains("failed, leaving it unchanged"));
      assertTrue(log, log.contains("Watching scanned directory " + new File(app, "scanned")));
    } finally {
      p.destroy();
    }
  }

  private String beans(String message) {
    return "<beans xmlns=\"http://www.springframework.org/schema/beans\""
        + " xmlns:context=\"http://www.springframework.org/schema/context\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/"
        + "schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd http://www.springframework.org/"
        + "schema/context http://www.springframework.org/schema/context/spring-context.xsd\">"
        + "<context:component-scan base-package=\"scanned\"/>"
        + "<bean class=\"org.springframework.context.support.PropertySourcesPlaceholderConfigurer\"/>"
        + "<bean id=\"props\" class=\"org.springframework.beans.factory.config.PropertiesFactoryBean\">"
        + "<property name=\"location\" value=\"classpath:app.properties\"/></bean>"
        + "<bean id=\"echo\" class=\"example.SpringXmlApp$Greeter\"><property name=\"message\" value=\"#{props.greeting}\"/></bean>"
        + "<bean id=\"exporter\" class=\"org.springframework.jmx.export.MBeanExporter\"><property name=\"beans\"><map>"
        + "<entry key=\"example:name=" + message + "\" value-ref=\"greeter\"/></map></property></bean>"
        + "<bean id=\"greeter\" class=\"example.SpringXmlApp$Greeter\">"
        + "<property name=\"message\" value=\"" + message + "\"/></bean></beans>";
  }

  /** The app's line with the greeter's message, the greeting (props and echo) and the scanned beans. */
  private String line(String message, String greeting, String scanned) {
    return "message=" + message + " greeting=" + greeting + " echo=" + greeting + " mbean=true scanned=" + scanned;
  }

  /** Compiles scanned.First, whose field is the Greeter @Qualifier(qualifier), its class file time stamp that far ahead. */
  private void compileFirst(File app, String qualifier, long ahead) throws Exception {
    compile(app, "First", "", "@org.springframework.beans.factory.annotation.Autowired @org.springframework.beans.factory.annotation.Qualifier(\""
        + qualifier + "\") example.SpringXmlApp.Greeter g; public String toString() { return \"first+\" + g; }");
    new File(app, "scanned/First.class").setLastModified(System.currentTimeMillis() + ahead);
  }

  /** Compiles the @Configuration scanned.Config, whose @Bean "made" is a Greeter of that message. */
  private void compileConfig(File app, String message, long ahead) throws Exception {
    compile(app, "Config", "@org.springframework.context.annotation.Configuration", "@org.springframework.context.annotation.Bean public "
        + "example.SpringXmlApp.Greeter made() { example.SpringXmlApp.Greeter g = new example.SpringXmlApp.Greeter(); g.setMessage(\""
        + message + "\"); return g; }");
    new File(app, "scanned/Config.class").setLastModified(System.currentTimeMillis() + ahead);
  }

  /** Compiles an @Component class of that name (its bean name the lower-case name) with the annotation and members into app/scanned. */
  private void compile(File app, String name, String annotation, String members) throws Exception {
    ItSupport.compile(new File(tmp.getRoot(), name + ".java"), "package scanned; @org.springframework.stereotype.Component(\""
        + name.toLowerCase() + "\") " + annotation + " public class " + name + " { " + members + " }",
        "-cp", System.getProperty("java.class.path"), "-d", app.getPath());
  }

  /** Once the refusal held the class back, has the app reload it, the step the class watcher runs once the check passes. */
  private void reload(OutputStream in, String name) throws Exception {
    in.write((name + "\n").getBytes("UTF-8"));
    in.flush();
  }

  /** Writes the file and moves its time stamp ahead, so the change shows within the same second. */
  private void write(File f, String text, long ahead) throws Exception {
    ItSupport.write(f, text);
    f.setLastModified(System.currentTimeMillis() + ahead);
  }
}
