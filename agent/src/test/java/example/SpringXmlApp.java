package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Builds one ClassPathXmlApplicationContext from beans.xml on the class path and, for each line
 * read from stdin, prints the message of its "greeter" bean and the greeting of its "props" bean.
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
      System.out.println("message=" + ((Greeter) ctx.getBean("greeter")).getMessage()
          + " greeting=" + ((Properties) ctx.getBean("props")).getProperty("greeting"));
    } while (in.readLine() != null);
  }
}
