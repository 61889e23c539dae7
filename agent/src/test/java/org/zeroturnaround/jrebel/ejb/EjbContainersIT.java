/*
 * Runs App in a child JVM under the agent through ItSupport.start, with a licence server argument
 * from refusingLicenceServer, then checks both App's printed lines and the agent log. The
 * temporary folder holds two builds of app.Greeter: the module dir's copy returns "module", the
 * rebel dir's copy returns "rebel", and module/rebel.xml names the rebel dir, so the printed text
 * shows which copy the containers got. App loads every HOSTS class, builds both containers over
 * one CompoundClassLoader on the module dir, then loops printing each container's Greeter text.
 * The test then recompiles the rebel copy to return "new" and expects the refusal line with the
 * text unchanged. stop(p) sits in finally so the child is stopped even when an assertion fails.
 */
package org.zeroturnaround.jrebel.ejb;

import static com.talnolio.javarebel.java4.ItSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.security.jacc.PolicyConfigurationFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassEventListener;

import com.ibm.ejs.container.EJSWrapperCommon;
import com.ibm.ws.classloader.CompoundClassLoader;
import com.ibm.ws.runtime.component.EJBContainerImpl;
import com.sun.ejb.EjbInvocation;
import com.sun.ejb.containers.StatelessSessionContainer;
import com.sun.enterprise.deployment.EjbBundleDescriptor;
import com.sun.enterprise.deployment.EjbDescriptor;
import com.talnolio.javarebel.java4.ItSupport;

/**
 * The GlassFish and WebSphere EJB stand-ins under the packaged agent: every class that the two plugins
 * register loads and is patched; the StubFactoryBCELImpl stand-in lacks the members that its processor
 * patches: the failure is logged and the class loads unchanged. A WebSphere CompoundClassLoader whose dir holds app.Greeter and a rebel.xml serves
 * the class from the rebel.xml dir; the GlassFish stateless container and the WebSphere container's
 * wrappers hand out its instances. Greeter recompiled there: the refused licence holds the change back
 * and both keep the old text.
 */
public class EjbContainersIT {

  /**
   * Classes that App loads by name before anything else, so each passes the agent's class-load
   * processing; the log checks expect a "processed by" line for the plugins' processors and
   * exactly one failure, for StubFactoryBCELImpl, which must still load.
   */
  private static final String[] HOSTS = {
      "com.sun.ejb.containers.util.MethodMap", "com.sun.enterprise.deployment.BundleDescriptor",
      "com.sun.enterprise.deployment.archivist.Archivist", "com.sun.enterprise.deployment.EjbBundleDescriptor",
      "com.sun.enterprise.deployment.EjbDescriptor", "com.sun.ejb.containers.StatefulSessionContainer",
      "com.sun.ejb.containers.AbstractSingletonContainer", "com.sun.enterprise.webservice.monitoring.WebServiceTesterServlet",
      "com.sun.enterprise.instance.AppsManager", "com.sun.ejb.EJBUtils", "com.sun.corba.ee.impl.codegen.CodeGeneratorUtil",
      "com.sun.corba.ee.impl.presentation.rmi.IDLNameTranslatorImpl", "com.sun.corba.ee.impl.presentation.rmi.codegen.CodegenStubBase",
      "com.sun.corba.ee.impl.presentation.rmi.codegen.StubFactoryCodegenImpl",
      "com.sun.corba.ee.impl.presentation.rmi.bcel.StubFactoryBCELImpl", "com.ibm.ejs.container.EJSWrapperCommon" };

  /** Loads the hosts, then prints the text of both containers' Greeter every 300 ms until stdin closes; args[0] is the module dir. */
  public static class App {
    public static void main(String[] args) throws Throwable {
      // Class.forName initializes each class; the test looks for the "loaded" line of
      // StubFactoryBCELImpl to show that a failed processor does not stop the class from loading.
      for (int i = 0; i < HOSTS.length; i++)
        System.out.println(Class.forName(HOSTS[i]) + " loaded");
      // Both containers share this loader, whose dir is args[0], the module dir, so the module
      // copy that returns "module" is the one this loader would find by itself.
      ClassLoader loader = new CompoundClassLoader(App.class.getClassLoader(), new File(args[0]));
      StatelessSessionContainer glassfish = new StatelessSessionContainer(new EjbDescriptor("app.Greeter", new EjbBundleDescriptor()), loader);
      EJBContainerImpl websphere = new EJBContainerImpl("app.Greeter", loader);
      // As written, initializeDeferredEJB loads the class named by wccm and then sets wccm to
      // null, so the expected "wccm kept app.Greeter" can only come from the processed class.
      EJSWrapperCommon wrappers = websphere.initializeDeferredEJB();
      // The test expects "listeners true true", i.e. both the GlassFish container and the
      // WebSphere wrappers are ClassEventListener instances in the child.
      System.out.println("wccm kept " + websphere.wccm + ", listeners " + (glassfish instanceof ClassEventListener) + " " + (wrappers instanceof ClassEventListener));
      // The loop below never ends by itself; the child ends when its stdin closes.
      ItSupport.exitWhenStdinCloses();
      while (true) {
        // A new EjbInvocation each round asks the container for a bean again rather than reusing
        // one from an earlier round.
        EjbInvocation inv = new EjbInvocation();
        inv.ejb = glassfish._getContext(inv).getEJB();
        inv.method = inv.ejb.getClass().getMethod("text");
        // The code source location is printed so the test can tell the rebel dir's copy from the
        // module dir's copy.
        System.out.println("glassfish " + glassfish.invokeBeanMethod(inv) + " from " + inv.ejb.getClass().getProtectionDomain().getCodeSource().getLocation());
        // Index 0 is the single business-object slot of EJSWrapperCommon as used here; it caches
        // the instance after the first call.
        Object bean = wrappers.getLocalBusinessObject(0);
        // Reflection is needed because app.Greeter is compiled by the test at run time and is
        // unknown when App is compiled.
        System.out.println("websphere " + bean.getClass().getMethod("text").invoke(bean));
        Thread.sleep(300);
      }
    }
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void containersHandOutTheBeanOfTheRebelXmlDir() throws Exception {
    File module = tmp.newFolder("module");
    File rebel = tmp.newFolder("rebel");
    compile(module, "module");
    compile(rebel, "rebel");
    // The rebel dir is written as an absolute path into the classpath dir element of
    // module/rebel.xml.
    write(new File(module, "rebel.xml"), "<application><classpath><dir name=\"" + rebel + "\"/></classpath></application>");
    Process p = start(tmp.getRoot(), CLASSES + File.pathSeparator + location(CompoundClassLoader.class)
        + File.pathSeparator + location(PolicyConfigurationFactory.class), new String[] { refusingLicenceServer(),
        App.class.getName(), module.getPath() });
    StringBuffer output = drain(p);
    try {
      // App prints the "websphere " line after the "glassfish " line of the same round, so once it
      // appears both texts of the first round are in the output.
      await(output, "websphere ", 0, 30000);
      String before = output.toString();
      assertTrue(before, before.contains("wccm kept app.Greeter, listeners true true"));
      // The URL proves the GlassFish bean class came from the rebel dir, not from the module dir
      // that the loader was given.
      assertTrue(before, before.contains("glassfish rebel from " + rebel.toURI().toURL()));
      assertTrue(before, before.contains("websphere rebel"));
      Thread.sleep(1000); // a newer time stamp than the first class file
      compile(rebel, "new");
      // The change made by the recompilation is expected to be refused under the licence server
      // set at start.
      await(output, REFUSED, 0, 20000);
      int at = output.indexOf(REFUSED);
      // A position above 0 means the refusal came after earlier output, not as the first thing
      // printed.
      assertTrue(output.toString(), at > 0);
      // About three rounds of 300 ms are printed after the refusal before the output is checked.
      Thread.sleep(1000);
      String after = output.substring(at);
      assertTrue(after, after.contains("glassfish rebel") && after.contains("websphere rebel"));
      // The leading space matches the printed Greeter text only, not folder names inside paths;
      // neither the module copy nor the refused "new" text may ever show.
      assertFalse(output.toString(), output.toString().contains(" module") || output.toString().contains(" new"));
      String text = log(tmp.getRoot());
      assertTrue(text, text.contains("Plugin 'GlassFish EJB Plugin' (glassfish_plugin) registered."));
      assertTrue(text, text.contains("Plugin 'Websphere Plugin' (websphere_plugin) registered."));
      String[] cbps = { "glassfish.ejb.container.BaseContainerCBP", "glassfish.ejb.container.UnfinalCBP",
          "glassfish.ejb.container.BundleDescriptorCBP", "glassfish.ejb.container.ArchivistCBP",
          "glassfish.ejb.container.EjbBundleDescriptorCBP", "glassfish.ejb.container.EjbDescriptorCBP",
          "glassfish.ejb.container.StatelessSessionContainerCBP", "glassfish.ejb.container.StatefulSessionContainerCBP",
          "glassfish.ejb.container.AbstractSingletonContainerCBP", "glassfish.ejb.ws.WebServiceTesterServletCBP",
          "glassfish.ejb.container.AppsManagerCBP", "glassfish.ejb.corba.EjbUtilsCBP", "glassfish.ejb.corba.CodeGeneratorUtilCBP",
          "glassfish.ejb.corba.IDLNameTranslatorImplCBP", "glassfish.ejb.corba.CodegenStubBaseCBP",
          "glassfish.ejb.corba.StubFactoryCodegenImplCBP", "websphere.ejb.EjbCompoundClassLoaderCBP",
          "websphere.ejb.EJSWrapperCommonCBP", "websphere.ejb.EJBContainerImplCBP" };
      // The trailing "@" matches the processor's default toString, class name followed by "@" and
      // a hash.
      for (int i = 0; i < cbps.length; i++)
        assertTrue(cbps[i] + "\n" + text, text.contains("processed by 'org.zeroturnaround.jrebel." + cbps[i] + "@"));
      String failed = "Processing class 'com/sun/corba/ee/impl/presentation/rmi/bcel/StubFactoryBCELImpl' with "
          + "'org.zeroturnaround.jrebel.glassfish.ejb.corba.StubFactoryCodegenImplCBP' failed, leaving it unchanged.";
      assertTrue(text, text.contains(failed) && text.contains("no such field: classData"));
      // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
      // occurrences even when the text ends with the phrase; e.g. one failure yields 2 pieces,
      // hence exactly 1.
      assertEquals(text, 1, text.split("failed, leaving it unchanged", -1).length - 1);
      assertTrue(output.toString(), output.toString().contains("class com.sun.corba.ee.impl.presentation.rmi.bcel.StubFactoryBCELImpl loaded"));
    } finally {
      stop(p);
    }
  }

  /**
   * Every call overwrites the same source file under src/app and compiles it for release 8 into
   * dir, so the dir's Greeter.text() returns text.
   */
  private void compile(File dir, String text) throws Exception {
    ItSupport.compile(new File(tmp.getRoot(), "src/app/Greeter.java"), "package app; public class Greeter { public String text() { return \""
        + text + "\"; } }", "--release", "8", "-d", dir.getPath());
  }
}
