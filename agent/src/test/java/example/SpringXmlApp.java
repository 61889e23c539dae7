package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.ObjectName;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Builds one ClassPathXmlApplicationContext from beans.xml on the class path and, for each line
 * read from stdin, prints the message of its "greeter" bean, the greeting of its "props" bean, the
 * message of its "echo" bean, whether the MBean named after the greeter's message is registered and
 * the scanned beans "first" and "fresh" (or none).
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
  }

  public static void main(String[] args) throws Exception {
    ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("beans.xml");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    do {
      String message = ((Greeter) ctx.getBean("greeter")).getMessage();
      System.out.println("message=" + message + " greeting=" + ((Properties) ctx.getBean("props")).getProperty("greeting")
          + " echo=" + ((Greeter) ctx.getBean("echo")).getMessage() + " mbean="
          + ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("example:name=" + message))
          + " scanned=" + bean(ctx, "first") + "," + bean(ctx, "fresh"));
    } while (in.readLine() != null);
  }

  private static Object bean(ClassPathXmlApplicationContext ctx, String name) {
    try {
      return ctx.getBean(name);
    } catch (NoSuchBeanDefinitionException e) {
      return "none";
    }
  }
}
