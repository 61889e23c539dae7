package example;

/**
 * The example application of the README start command: loads Velocity's ClassMap, which the
 * Velocity plugin patches to listen for class reloads, and says whether it was patched.
 */
public class Hello {

  public static void main(String[] args) throws Exception {
    System.out.println("Hello from the example application.");
    Class map = Class.forName("org.apache.velocity.util.introspection.ClassMap", false, Hello.class.getClassLoader());
    boolean patched = false;
    try {
      patched = Class.forName("org.zeroturnaround.javarebel.ClassEventListener").isAssignableFrom(map);
    } catch (ClassNotFoundException e) {
      // started without the agent
    }
    System.out.println("ClassMap patched: " + patched);
  }
}
