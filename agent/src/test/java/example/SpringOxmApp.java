package example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.oxm.Marshaller;

/**
 * Builds a ClassPathXmlApplicationContext from oxm.xml in the class path directory args[0] with an
 * XStreamMarshaller bean and marshals a Person with it; then the bean definition gets an alias for
 * Person and the same marshaller marshals again.
 */
public class SpringOxmApp {

  public static class Person {
    String name = "Ann";
  }

  static void write(File f, String aliases) throws Exception {
    FileOutputStream out = new FileOutputStream(f);
    out.write(("<beans xmlns=\"http://www.springframework.org/schema/beans\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/"
        + "schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
        + "<bean id=\"marshaller\" class=\"org.springframework.oxm.xstream.XStreamMarshaller\">" + aliases
        + "</bean></beans>").getBytes("UTF-8"));
    out.close();
  }

  static String marshal(Marshaller m) throws Exception {
    StringWriter w = new StringWriter();
    m.marshal(new Person(), new StreamResult(w));
    return w.toString().replaceAll("\\s", "");
  }

  public static void main(String[] args) throws Exception {
    File xml = new File(args[0], "oxm.xml");
    write(xml, "");
    ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("oxm.xml");
    Marshaller m = (Marshaller) ctx.getBean("marshaller");
    System.out.println("before: " + marshal(m));
    write(xml, "<property name=\"aliases\"><map><entry key=\"person\" value=\"example.SpringOxmApp$Person\"/></map></property>");
    xml.setLastModified(xml.lastModified() + 10000);
    ctx.getBean("marshaller");
    System.out.println("after: " + marshal(m));
  }
}
