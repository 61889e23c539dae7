package example;

/**
 * The example application of the README start command: loads Velocity's ClassMap, which the
 * Velocity plugin patches to listen for class reloads, and says whether it was patched. Given jar
 * paths, ClassMap comes from a loader of its own over them, as from a web application's.
 */
public class Hello {

  public static void main(String[] args) throws Exception {
    System.out.println("Hello from the example application.");
    java.net.URL[] jars = new java.net.URL[args.length];
    for (int i = 0; i < args.length; i++) jars[i] = new java.io.File(args[i]).toURI().toURL();
    ClassLoader loader = args.length == 0 ? Hello.class.getClassLoader() : new java.net.URLClassLoader(jars, Hello.class.getClassLoader());
    Class map = Class.forName("org.apache.velocity.util.introspection.ClassMap", false, loader);
    boolean patched = false;
    try {
      patched = Class.forName("org.zeroturnaround.javarebel.ClassEventListener").isAssignableFrom(map);
    } catch (ClassNotFoundException e) {
      // started without the agent
    }
    System.out.println("ClassMap patched: " + patched);
  }
}
