/*
 * Writes a Dozer mapping of Person onto itself, builds one DozerBeanMapper over that file, maps a
 * Person, then rewrites the file and maps again with the same mapper, printing the copy's city
 * each time. Wildcard is off, so only listed fields are copied and the first copy's city stays
 * null while its name is "Ann".
 */
package example;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.dozer.DozerBeanMapper;

/**
 * Maps a Person to a Person with the mapping file dozer.xml in the directory args[0]: first with
 * the mapping of its one field, then after the file also maps the other field.
 */
public class DozerApp {

  public static class Person {
    private String name;
    private String city;
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
  }

  /**
   * Overwrites f with a whole mapping document, splicing in the caller's field elements as given,
   * so they must be well-formed XML.
   */
  static void write(File f, String fields) throws Exception {
    FileOutputStream out = new FileOutputStream(f);
    out.write(("<mappings xmlns=\"http://dozer.sourceforge.net\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xsi:schemaLocation=\"http://dozer.sourceforge.net http://dozer.sourceforge.net/schema/beanmapping.xsd\">"
        + "<mapping wildcard=\"false\">"
        + "<class-a>example.DozerApp$Person</class-a><class-b>example.DozerApp$Person</class-b>" + fields
        + "</mapping></mappings>").getBytes("UTF-8"));
    out.close();
  }

  public static void main(String[] args) throws Exception {
    File xml = new File(args[0], "dozer.xml");
    write(xml, "<field><a>name</a><b>name</b></field>");
    DozerBeanMapper mapper = new DozerBeanMapper(Collections.singletonList(xml.toURI().toString()));
    Person p = new Person();
    p.setName("Ann");
    p.setCity("Tartu");
    System.out.println("city before: " + mapper.map(p, Person.class).getCity());
    write(xml, "<field><a>name</a><b>name</b></field><field><a>city</a><b>city</b></field>");
    // Moves the timestamp 10 s ahead so it differs from the first write's even when both writes
    // fall within one tick of the file system clock.
    xml.setLastModified(xml.lastModified() + 10000);
    System.out.println("city after: " + mapper.map(p, Person.class).getCity());
  }
}
