package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.ObjectName;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.talnolio.javarebel.ClassRegistry2;

/**
 * Builds one ClassPathXmlApplicationContext from beans.xml on the class path and, for each line
 * read from stdin, prints the message of its "greeter" bean, the greeting of its "props" bean, the
 * message of its "echo" bean, whether the MBean named after the greeter's message is registered and
 * the scanned beans "first" and "fresh" and the @Bean "made" (or none). A line that names a class reloads it
 * (the step that the class watcher runs once the licence check passes) before the beans are printed.
 */
public class SpringXmlApp {

  public static class Greeter {
    private String message;

    public void setMessage(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }

    public String toString() {
      return message;
    }
  }

  public static void main(String[] args) throws Exception {
    ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("beans.xml");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = ""; line != null; line = in.readLine()) {
      if (line.length() > 0) {
        ClassRegistry2.getRuntime(SpringXmlApp.class.getClassLoader()).reloadClass(line);
      }
      String message = ((Greeter) ctx.getBean("greeter")).getMessage();
      System.out.println("message=" + message + " greeting=" + ((Properties) ctx.getBean("props")).getProperty("greeting")
          + " echo=" + ((Greeter) ctx.getBean("echo")).getMessage() + " mbean="
          + ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("example:name=" + message))
          + " scanned=" + bean(ctx, "first") + "," + bean(ctx, "fresh") + "," + bean(ctx, "made"));
    }
  }

  private static Object bean(ClassPathXmlApplicationContext ctx, String name) {
    try {
      return ctx.getBean(name);
    } catch (NoSuchBeanDefinitionException e) {
      return "none";
    }
  }
}
