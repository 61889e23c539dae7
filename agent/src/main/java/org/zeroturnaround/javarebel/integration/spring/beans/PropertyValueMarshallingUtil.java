/*
 * Turns bean property values into XML text with JAXB, for values whose class carries
 * @XmlRootElement. marshalValue routes collections and single objects to separate paths, and both
 * build a fresh marshaller per call through getMarshallerFor. Any value JAXB cannot handle yields
 * null instead of an exception.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.StringWriter;
import java.util.Collection;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Utilities to marshal PropertyValues of JAXB annotated types to XML.
 */
public class PropertyValueMarshallingUtil {
  
  private static final Logger log = LoggerFactory.getLogger("Spring");
  /**
   * Set once by the static block. It stays false when JAXB classes are missing or fail to link,
   * and then getMarshallerFor always returns null.
   */
  private static boolean hasJaxb = false;
  
  static {
    try {
      Class.forName("javax.xml.bind.JAXBContext");
      hasJaxb = true;
    } catch (ClassNotFoundException ignored) {
      log.info("JAXB not found, will not be able to serialize PropertyValues");
    } catch (LinkageError error) {
      log.info("Couldn't load JAXB, will not be able to serialize PropertyValues");
    }
  }
  
  public static String marshalValue(Object value) {
    if (value == null) {
      return null;
    }
    try {
      if (value instanceof Collection) {
        return marshalCollection((Collection) value);
      }
      
      return marshalObject(value);
    }
    catch (Exception e) {
      log.error("Failed to serialize a PropertyValue", e);
      return null;
    }
  }

  private static String marshalCollection(Collection value) throws JAXBException {
    if (value.isEmpty()) {
      return null;
    }
    
    // The marshaller is chosen from the first element's class only and is then reused for every
    // element.
    Class<?> klass = value.iterator().next().getClass();
    
    Marshaller marshaller = getMarshallerFor(klass);
    if (marshaller == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (Object o : value) {
      // Fragments are joined with no separator; for example, two elements give two back-to-back
      // root elements.
      sb.append(marshal(o, marshaller));
    }

    log.trace("Marshalled a collection of {} instances into: {}", klass.getName(), sb.toString());
    
    return sb.toString();
  }

  private static String marshalObject(Object value) throws JAXBException {
    if (value == null) {
      return null;
    }
    
    Class<?> klass = value.getClass();

    Marshaller marshaller = getMarshallerFor(klass);
    if (marshaller != null) {
      String xml = marshal(value, marshaller);
      
      log.trace("Marshalled an instance of {} into: {}", klass.getName(), xml);
      
      return xml;
    } else {
      return null;
    }
  }

  private static String marshal(Object value, Marshaller marshaller) throws JAXBException {
    StringWriter writer = new StringWriter();
    marshaller.marshal(value, writer);
    return writer.toString();
  }
  
  private static Marshaller getMarshallerFor(Class<?> klass) throws JAXBException {
    if(hasJaxb && klass.getAnnotation(XmlRootElement.class) != null) {
      // The context path is the class's package; for example, com.acme.Foo gives com.acme. A class
      // without a package makes substring throw, which marshalValue turns into null.
      String packageName = klass.getName().substring(0, klass.getName().lastIndexOf('.'));

      JAXBContext context = JAXBContext.newInstance(packageName, klass.getClassLoader());
      Marshaller marshaller = context.createMarshaller();
      // JAXB_FRAGMENT leaves out the XML declaration, so the joined output of a collection is just
      // a run of elements.
      marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
      return marshaller;
    } else {
      return null;
    }
  }
}
