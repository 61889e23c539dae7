package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Builds one ClassPathXmlApplicationContext from beans.xml on the class path and, for each line
 * read from stdin, prints the message of its "greeter" bean.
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
      System.out.println("message=" + ((Greeter) ctx.getBean("greeter")).getMessage());
    } while (in.readLine() != null);
  }
}
