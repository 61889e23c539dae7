/*
 * Drives a Spring app in a separate JVM through its stdin and stdout. Each line written makes App
 * run one round: it calls the advised bean, stores and reads an entity through the JPA and the
 * Hibernate factory, lists the entities both have mapped, and sends a JMS message whose answer it
 * reads, printing one "out " line. The test compiles the app into a rebel.xml dir and checks the
 * first round. It then recompiles and adds classes and checks a round where the changes are held
 * back while the factories rescan. Next it sends "reload" and checks three rounds answered by the
 * new listener, and last it checks the agent log.
 */
package org.zeroturnaround.javarebel.integration.spring.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.metamodel.EntityType;
import javax.tools.ToolProvider;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.orm.jpa.AbstractEntityManagerFactoryBean;
import org.zeroturnaround.javarebel.spring.JrJpaVendorAdapter;

import com.talnolio.javarebel.ClassRegistry2;
import com.talnolio.javarebel.java4.ItSupport;

/**
 * A Spring app under the packaged agent, its classes compiled into a rebel.xml dir: an @Aspect around a
 * @Repository bean's method (proxied through @EnableAspectJAutoProxy, with persistence exception translation), an
 * entity scanned by a LocalContainerEntityManagerFactoryBean and by a LocalSessionFactoryBean (Hibernate 5, H2,
 * hbm2ddl update) and a @JmsListener (&lt;jms:annotation-driven/&gt; in an imported XML) on an embedded ActiveMQ broker
 * that answers to a reply queue. A JPA property update given to the vendor adapter wins over the adapter's own value. The advice applies, the entity persists and reads back, the listener answers; the
 * Spring AOP, ORM and JMS plug-ins register and their processors patch the Spring classes, none fails. Then the aspect and the listener are recompiled with a
 * changed body, the entity with a new field, and a new entity class is compiled beside them: the licence check (the stand-in refuses) holds the
 * changed classes back and the old code keeps answering, while both factories are reconfigured from their scanned
 * package (a new class is no reload) and map and store the new entity. Then the app reloads the listener class itself
 * (the step that runs once the check passes): its bean is reconfigured and each of three orders is answered once, by the
 * new code.
 */
public class SpringAopOrmJmsIT {

  /**
   * Runs the context of the package args[0]; for each line of stdin calls the advised bean, the JPA entity and the listener,
   * after a "reload" line reloads the listener class first.
   */
  public static class App {
    /**
     * All beans are looked up once before the loop, so every round uses the same proxies and
     * factories. The do-while runs the first round before reading any stdin, which is what the
     * test's first expect waits for.
     */
    public static void main(String[] args) throws Exception {
      AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(args[0]);
      Object greeter = ctx.getBean("greeter");
      EntityManagerFactory emf = (EntityManagerFactory) ctx.getBean("entityManagerFactory");
      SessionFactory sf = (SessionFactory) ctx.getBean("sessionFactory");
      JmsTemplate jms = ctx.getBean(JmsTemplate.class);
      // The "&" prefix returns the factory bean itself instead of the EntityManagerFactory it
      // makes, which gives access to its vendor adapter and JPA property map.
      AbstractEntityManagerFactoryBean emfBean = (AbstractEntityManagerFactoryBean) ctx.getBean("&entityManagerFactory");
      ((JrJpaVendorAdapter) emfBean.getJpaVendorAdapter()).jrPropagateJpaProperties(Collections.singletonMap("hibernate.show_sql", "true"));
      System.out.println("updated show_sql=" + emfBean.getJpaPropertyMap().get("hibernate.show_sql"));
      // Item is reached only by reflection through the context's class loader, since App is
      // compiled without the app package on its class path.
      Class item = ctx.getClassLoader().loadClass(args[0] + ".Item");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      // n counts rounds from 1. The names item<n> and sf<n> and the message m<n> let the test tell
      // rounds apart.
      int n = 0;
      String line = null;
      do {
        // The reload comes before the round's work, so the same round already runs the reloaded
        // listener.
        if ("reload".equals(line)) ClassRegistry2.getRuntime(ctx.getClassLoader()).reloadClass(args[0] + ".Listener");
        n++;
        Object a = item.newInstance();
        item.getField("name").set(a, "item" + n);
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(a);
        em.getTransaction().commit();
        em.close();
        // The read goes through the shared EntityManager bean, a different path from emf. It looks
        // up the id generated during persist.
        Object read = ctx.getBean(EntityManager.class).find(item, item.getField("id").get(a));
        Object b = item.newInstance();
        item.getField("name").set(b, "sf" + n);
        Session session = sf.openSession();
        session.beginTransaction();
        session.persist(b);
        session.getTransaction().commit();
        session.close();
        // A new session does the read, so the entity comes from the database and not from the
        // cache of the session that stored it.
        session = sf.openSession();
        Object sfRead = session.get(item, (Serializable) item.getField("id").get(b));
        session.close();
        // TreeSet sorts the names, so the printed list has a fixed order, for example [Item, Note,
        // notes:1, sf:Item, sf:Note]. The "sf:" prefix marks the Hibernate factory's entities.
        TreeSet entities = new TreeSet();
        for (Iterator i = emf.getMetamodel().getEntities().iterator(); i.hasNext(); entities.add(((EntityType) i.next()).getName()));
        for (Iterator i = sf.getMetamodel().getEntities().iterator(); i.hasNext(); entities.add("sf:" + ((EntityType) i.next()).getName()));
        // Note appears only once the JPA factory has mapped the new class, and each round after
        // that stores one more Note. The count printed is the round number minus one: round 2
        // gives notes:1 and round 5 gives notes:4.
        if (entities.contains("Note")) {
          em = emf.createEntityManager();
          em.getTransaction().begin();
          em.persist(ctx.getClassLoader().loadClass(args[0] + ".Note").newInstance());
          em.getTransaction().commit();
          entities.add("notes:" + em.createQuery("select count(n) from Note n").getSingleResult());
          em.close();
        }
        // Sends m<n> to queue "in". The listener's reply on "out" is read within the same println,
        // waiting up to the template's 20 s receive timeout.
        jms.convertAndSend("in", "m" + n);
        System.out.println("out aop=" + greeter.getClass().getMethod("greet").invoke(greeter) + " orm="
            + item.getField("name").get(read) + "," + item.getField("name").get(sfRead) + " entities=" + entities + " jms="
            + jms.receiveAndConvert("out"));
      } while ((line = in.readLine()) != null);
      // Reached when stdin ends, which the test's finally block causes by closing the stream.
      ctx.close();
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Holds every line the app prints, appended by expect, so later checks can search only the
   * output after a saved length.
   */
  private final StringBuilder transcript = new StringBuilder();

  @Test
  public void changedAdviceAndListenerHeldBackByTheLicenceCheck() throws Exception {
    File rebel = tmp.newFolder("rebel");
    write(new File(rebel, "rebel.xml"), "<application><classpath><dir name=\"" + rebel + "\"/></classpath></application>");
    // The test classes give the child JVM App and the agent's Spring support types. The loop adds
    // the library jars of the test's own class path, chosen by file name.
    String cp = new File("target/test-classes").getAbsolutePath();
    String[] jars = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < jars.length; i++) {
      if (jars[i].matches(".*/(spring-(core|jcl|beans|context|aop|expression|orm|jdbc|tx|jms|messaging)-|aspectjweaver|hibernate-|jboss-logging"
          + "|jboss-transaction|byte-buddy|antlr|jandex|classmate|javax\\.activation|jaxb-|txw2|istack|stax-ex|FastInfoset|javax\\.persistence"
          + "|h2-|activemq-|hawtbuf|geronimo-j2ee|javax\\.jms-api|slf4j-api)[^/]*\\.jar")) cp += File.pathSeparator + jars[i];
    }
    // The rebel dir goes first, so its app classes and jms.xml are found ahead of everything else.
    cp = rebel + File.pathSeparator + cp;
    // jms.xml only turns on annotation-driven listeners. Config imports it as "classpath:jms.xml",
    // so it must sit in a class path dir.
    write(new File(rebel, "jms.xml"), "<beans xmlns=\"http://www.springframework.org/schema/beans\""
        + " xmlns:jms=\"http://www.springframework.org/schema/jms\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
        + " http://www.springframework.org/schema/jms http://www.springframework.org/schema/jms/spring-jms.xsd\"><jms:annotation-driven/></beans>");
    // Config wires a caching connection factory over a delegating one over an in-VM,
    // non-persistent ActiveMQ broker, and a listener container factory. It adds a JmsTemplate with
    // a 20 s receive timeout, a primary JPA factory and a Hibernate session factory, and a shared
    // EntityManager. Each factory has its own in-memory H2 database, kept open by
    // DB_CLOSE_DELAY=-1, and both scan package app with hbm2ddl update. The translation
    // post-processor is a static bean method, as Spring wants for post-processors, so it needs no
    // Config instance.
    compile(rebel, cp, "Config", "@org.springframework.context.annotation.Configuration"
        + " @org.springframework.context.annotation.EnableAspectJAutoProxy"
        + " @org.springframework.context.annotation.ImportResource(\"classpath:jms.xml\") public class Config {"
        + " @org.springframework.context.annotation.Bean public javax.jms.ConnectionFactory connectionFactory() {"
        + " org.springframework.jms.connection.DelegatingConnectionFactory d = new org.springframework.jms.connection.DelegatingConnectionFactory();"
        + " d.setTargetConnectionFactory(new org.apache.activemq.ActiveMQConnectionFactory(\"vm://localhost?broker.persistent=false&broker.useJmx=false\"));"
        + " return new org.springframework.jms.connection.CachingConnectionFactory(d); }"
        + " @org.springframework.context.annotation.Bean public org.springframework.jms.config.DefaultJmsListenerContainerFactory"
        + " jmsListenerContainerFactory(javax.jms.ConnectionFactory cf) { org.springframework.jms.config.DefaultJmsListenerContainerFactory f ="
        + " new org.springframework.jms.config.DefaultJmsListenerContainerFactory(); f.setConnectionFactory(cf); return f; }"
        + " @org.springframework.context.annotation.Bean public org.springframework.jms.core.JmsTemplate jmsTemplate(javax.jms.ConnectionFactory cf) {"
        + " org.springframework.jms.core.JmsTemplate t = new org.springframework.jms.core.JmsTemplate(cf); t.setReceiveTimeout(20000); return t; }"
        + " @org.springframework.context.annotation.Bean @org.springframework.context.annotation.Primary"
        + " public org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean entityManagerFactory() {"
        + " org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean b = new org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean();"
        + " b.setDataSource(new org.springframework.jdbc.datasource.DriverManagerDataSource(\"jdbc:h2:mem:orm;DB_CLOSE_DELAY=-1\"));"
        + " b.setPackagesToScan(\"app\"); b.setJpaVendorAdapter(new org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter());"
        + " b.getJpaPropertyMap().put(\"hibernate.hbm2ddl.auto\", \"update\"); return b; }"
        + " @org.springframework.context.annotation.Bean public org.springframework.orm.hibernate5.LocalSessionFactoryBean sessionFactory() {"
        + " org.springframework.orm.hibernate5.LocalSessionFactoryBean b = new org.springframework.orm.hibernate5.LocalSessionFactoryBean();"
        + " b.setDataSource(new org.springframework.jdbc.datasource.DriverManagerDataSource(\"jdbc:h2:mem:sf;DB_CLOSE_DELAY=-1\"));"
        + " b.setPackagesToScan(\"app\"); b.getHibernateProperties().put(\"hibernate.hbm2ddl.auto\", \"update\"); return b; }"
        + " @org.springframework.context.annotation.Bean public org.springframework.orm.jpa.support.SharedEntityManagerBean sharedEntityManager() {"
        + " return new org.springframework.orm.jpa.support.SharedEntityManagerBean(); }"
        + " @org.springframework.context.annotation.Bean public static org.springframework.dao.annotation.PersistenceExceptionTranslationPostProcessor"
        + " translation() { return new org.springframework.dao.annotation.PersistenceExceptionTranslationPostProcessor(); } }");
    // "greeter" is the bean name App looks up.
    compile(rebel, cp, "Greeter", "@org.springframework.stereotype.Repository(\"greeter\") public class Greeter {"
        + " public String greet() { return \"hello\"; } }");
    compile(rebel, cp, "Item", "@javax.persistence.Entity public class Item { @javax.persistence.Id @javax.persistence.GeneratedValue"
        + " public Long id; public String name; }");
    // The first aspect wraps greet's result in square brackets, so the first round prints [hello].
    compile(rebel, cp, "Brackets", brackets("[", "]"));
    compile(rebel, cp, "Listener", listener("v1"));
    // The port is taken and released at once, so nothing should be listening on it and the agent's
    // licence request fails.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    Process p = ItSupport.start(tmp.getRoot(), cp, new String[] { "-Drebel.license.port=" + closed.getLocalPort(), App.class.getName(), "app" });
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
    OutputStream in = p.getOutputStream();
    try {
      // First round: the advice applies, both factories store and read item1/sf1, only Item is
      // mapped, and listener v1 answers m1.
      expect(out, "out aop=[hello] orm=item1,sf1 entities=[Item, sf:Item] jms=v1:m1");
      assertTrue(transcript.toString(), transcript.indexOf("updated show_sql=true") >= 0);
      Thread.sleep(1000); // a newer time stamp than the first class files
      // The aspect now uses round brackets, the listener answers v2, Item gets a new field and
      // Note is a new entity.
      compile(rebel, cp, "Brackets", brackets("(", ")"));
      compile(rebel, cp, "Listener", listener("v2"));
      compile(rebel, cp, "Item", "@javax.persistence.Entity public class Item { @javax.persistence.Id @javax.persistence.GeneratedValue"
          + " public Long id; public String name; public String color; }");
      compile(rebel, cp, "Note", "@javax.persistence.Entity public class Note { @javax.persistence.Id @javax.persistence.GeneratedValue"
          + " public Long id; }");
      Thread.sleep(1000); // the file event service polls every half second
      int recompiled = transcript.length();
      // A bare newline asks for one more round without a reload.
      in.write('\n');
      in.flush();
      // Round 2 still shows [hello] and v1, because the old code is held back. Note is already
      // mapped by both factories, which rescanned package app.
      expect(out, "out aop=[hello] orm=item2,sf2 entities=[Item, Note, notes:1, sf:Item, sf:Note] jms=v1:m2");
      // Both messages are searched only in output printed since the recompile.
      assertTrue(transcript.toString(), transcript.indexOf("COULD NOT ACQUIRE LICENSE FROM THE SERVER; RELOADING DISABLED!", recompiled) > 0);
      assertTrue(transcript.toString(), transcript.indexOf("Reconfiguring Hibernate due to changes in entities", recompiled) > 0);
      String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "agent.log").toPath()), "UTF-8");
      String[] plugins = { "Spring AOP Plugin", "Spring ORM Plugin", "Spring JMS Plugin" };
      // Each plug-in must be logged as registered with the spring_plugin id.
      for (int i = 0; i < plugins.length; i++) {
        assertTrue(plugins[i] + "\n" + log, log.contains("Plugin '" + plugins[i] + "' (spring_plugin) registered."));
      }
      // Names are relative to the integration.spring package, and each must appear in a "processed
      // by" log line.
      String[] cbps = { "aop.cbp.AdvisedSupportCBP", "aop.cbp.AbstractAutoProxyCreatorCBP", "aop.cbp.AnnotationAwareAspectJAutoProxyCreatorCBP",
          "aop.cbp.BeanFactoryAspectJAdvisorsBuilderCBP", "aop.cbp.DynamicAdvisedInterceptorCBP", "aop.cbp.AspectJExpressionPointcutCBP",
          "aop.cbp.AbstractAdvisingBeanPostProcessorCBP", "orm.cbp.AbstractEntityManagerFactoryBeanCBP",
          "orm.cbp.LocalContainerEntityManagerFactoryBeanCBP", "orm.cbp.DefaultPersistenceUnitManagerCBP", "orm.cbp.HibernateJpaVendorAdapterCBP",
          "orm.cbp.EntityManagerFactoryAccessorCBP", "orm.cbp.LocalSessionFactoryBeanCBP", "jms.cbp.SingleConnectionFactoryCBP",
          "jms.cbp.DelegatingConnectionFactoryCBP", "jms.cbp.AnnotationDrivenJmsBeanDefinitionParserCBP",
          "jms.cbp.JmsListenerAnnotationBeanPostProcessorCBP", "aop.cbp.AopUtilsCBP", "orm.cbp.SharedEntityManagerInvocationHandlerCBP",
          "core.cbp.GenericTypeResolverCBP" };
      for (int i = 0; i < cbps.length; i++) {
        assertTrue(cbps[i] + "\n" + log, log.contains("processed by 'org.zeroturnaround.javarebel.integration.spring." + cbps[i]));
      }
      int reloaded = transcript.length();
      // Rounds 3 to 5: round 3 sends "reload" and rounds 4 and 5 plain lines. Each must be
      // answered by v2 with the Note count one below the round number, so round 3 gives notes:2.
      for (int i = 3; i <= 5; i++) {
        long sent = System.currentTimeMillis();
        in.write(i == 3 ? "reload\n".getBytes("UTF-8") : "\n".getBytes("UTF-8"));
        in.flush();
        expect(out, "out aop=[hello] orm=item" + i + ",sf" + i + " entities=[Item, Note, notes:" + (i - 1) + ", sf:Item, sf:Note] jms=v2:m" + i);
        // Time is measured from the write, so a round that waited out most of the receive timeout
        // fails even if an answer came.
        assertTrue("answered well within the 20 s receive timeout", System.currentTimeMillis() - sent < 5000);
      }
      // Only output since the reload is searched for the listener bean's reconfiguration.
      assertTrue(transcript.toString(), transcript.indexOf("Reconfiguring bean 'listener'", reloaded) > 0);
      assertFalse(log, log.contains("failed, leaving it unchanged"));
      assertFalse(log, log.contains("ClassCastException"));
    } finally {
      // Closing stdin ends App's loop, so it closes its context and exits. waitFor blocks until
      // then.
      in.close();
      p.waitFor();
    }
  }

  /**
   * Builds the source of an around aspect on Greeter.greet that puts open before its result and
   * close after it.
   */
  private static String brackets(String open, String close) {
    return "@org.aspectj.lang.annotation.Aspect @org.springframework.stereotype.Component public class Brackets {"
        + " @org.aspectj.lang.annotation.Around(\"execution(* app.Greeter.greet(..))\") public Object around("
        + "org.aspectj.lang.ProceedingJoinPoint p) throws Throwable { return \"" + open + "\" + p.proceed() + \"" + close + "\"; } }";
  }

  /**
   * Builds the source of a component that listens on queue "in" and replies "<version>:<message>"
   * to "out".
   */
  private static String listener(String version) {
    return "@org.springframework.stereotype.Component public class Listener { @org.springframework.jms.annotation.JmsListener(destination = \"in\")"
        + " @org.springframework.messaging.handler.annotation.SendTo(\"out\") public String on(String m) { return \"" + version + ":\" + m; } }";
  }

  /**
   * The source goes to src/app/<name>.java under the temp root with "package app; " prepended. A
   * compiler exit code other than 0 fails the test.
   */
  private void compile(File dir, String cp, String name, String body) throws Exception {
    File src = new File(tmp.getRoot(), "src/app/" + name + ".java");
    src.getParentFile().mkdirs();
    write(src, "package app; " + body);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir.getPath(), src.getPath()));
  }

  private static void write(File f, String text) throws Exception {
    FileOutputStream o = new FileOutputStream(f);
    o.write(text.getBytes("UTF-8"));
    o.close();
  }

  /** Reads the application's lines into the transcript up to the next "out " line, which must be the given one. */
  private void expect(BufferedReader out, String line) throws Exception {
    String l;
    // Lines before the next "out " line, such as "updated show_sql=true" or licence messages, stay
    // in the transcript for later searches. If output ends first, l is null and the assertion
    // fails, showing the transcript.
    while ((l = out.readLine()) != null) {
      transcript.append(l).append('\n');
      if (l.startsWith("out ")) break;
    }
    assertEquals(transcript.toString(), line, l);
  }
}
