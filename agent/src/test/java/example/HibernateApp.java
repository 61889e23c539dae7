package example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.catalina.loader.WebappClassLoader;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import com.talnolio.javarebel.ClassRegistry2;

/**
 * Loads the entity model.Item through a Tomcat WebappClassLoader of the dir args[0] (the context
 * loader) and opens an EntityManagerFactory of the persistence unit "pu" and a SessionFactory from a
 * Configuration of the entity model.Item (H2 in memory, hbm2ddl update); for each line read from
 * stdin, persists an Item (name and isbn set) through each, reads it back in a new session and
 * prints the name and isbn read, followed by the Item's describe(). The line "reload" first reloads
 * model.Item in the loader's runtime, what the class watcher runs once the licence check passes.
 */
public class HibernateApp {

  public static void main(String[] args) throws Exception {
    WebappClassLoader web = new WebappClassLoader(HibernateApp.class.getClassLoader());
    web.addRepository(new File(args[0]).toURI().toString());
    web.start();
    Thread.currentThread().setContextClassLoader(web);
    Class item = web.loadClass("model.Item");
    EntityManagerFactory emf = Persistence.createEntityManagerFactory("pu");
    SessionFactory sf = new Configuration().addAnnotatedClass(item).setProperty("hibernate.connection.url", "jdbc:h2:mem:sf")
        .setProperty("hibernate.hbm2ddl.auto", "update").buildSessionFactory();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    int n = 0;
    String line = null;
    do {
      n++;
      if ("reload".equals(line)) ClassRegistry2.getRuntime(web).reloadClass("model.Item");
      Object a = item.newInstance();
      item.getField("name").set(a, "emf" + n);
      item.getField("isbn").set(a, "emf" + n);
      EntityManager em = emf.createEntityManager();
      em.getTransaction().begin();
      em.persist(a);
      em.getTransaction().commit();
      em.close();
      em = emf.createEntityManager();
      Object ra = em.find(item, item.getField("id").get(a));
      em.close();
      Object b = item.newInstance();
      item.getField("name").set(b, "sf" + n);
      item.getField("isbn").set(b, "sf" + n);
      Session s = sf.openSession();
      s.beginTransaction();
      s.persist(b);
      s.getTransaction().commit();
      s.close();
      s = sf.openSession();
      Object rb = s.get(item, (java.io.Serializable) item.getField("id").get(b));
      s.close();
      System.out.println("read=" + item.getField("name").get(ra) + "/" + item.getField("isbn").get(ra) + ","
          + item.getField("name").get(rb) + "/" + item.getField("isbn").get(rb) + " item=" + item.getMethod("describe").invoke(rb));
    } while ((line = in.readLine()) != null);
    sf.close();
    emf.close();
  }
}
