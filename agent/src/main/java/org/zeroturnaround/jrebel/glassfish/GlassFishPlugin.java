/*
 * Registers bytecode processors that patch the GlassFish EJB container, deployment descriptor,
 * archivist, web-service tester and CORBA stub-generation classes as they are loaded, so that EJB
 * interfaces can take on new methods at runtime. preinit pairs each target class name with a
 * processor. Where a class may appear under either of two names, one processor instance is
 * registered for both. checkDependencies enables the plugin only when the server's bootstrap
 * classes are visible from the system class loader. The shared string constants name the methods
 * that the processors inject and then call reflectively across the patched classes.
 */
package org.zeroturnaround.jrebel.glassfish;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AbstractSingletonContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AppsManagerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.ArchivistCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.BaseContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.BundleDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EjbBundleDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EjbDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.StatefulSessionContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.StatelessSessionContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.UnfinalCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.CodeGeneratorUtilCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.CodegenStubBaseCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.EjbUtilsCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.IDLNameTranslatorImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.StubFactoryCodegenImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.ws.WebServiceTesterServletCBP;

public class GlassFishPlugin implements Plugin {

  /**
   * Log prefix built once, when the class is initialized, from the product name that the
   * configuration factory reports.
   */
  public final static String LOG_PREFIX = ConfigurationFactory.getInstance().getProductName() + "-GlassFish: ";
  /**
   * Names of methods added to patched classes; ArchivistCBP builds its reflective lookup of the
   * descriptor setter from JR_SET_ARCHIVIST, so the name must match the method that is actually
   * injected.
   */
  public final static String JR_REINITIALIZE = "jrReinitialize";
  public final static String JR_SET_ARCHIVIST = "jrSetArchivist";
  /**
   * Equals the name of the rereadAnnotations method that ArchivistCBP adds to the archivist, so
   * callers can find that method by this constant.
   */
  public final static String JR_READ_ANNOTATIONS = "rereadAnnotations";
  
  @Override
  public void preinit() {
    // All registrations go through the shared integration singleton; this method only records them
    // and rewrites no class itself.
    Integration i = IntegrationFactory.getInstance();
    
    // Each entry maps one fully-qualified class name to the processor that rewrites that class; a
    // misspelled name matches nothing, and that class is left unpatched.
    i.addIntegrationProcessor("com.sun.ejb.containers.BaseContainer", new BaseContainerCBP());
    i.addIntegrationProcessor("com.sun.ejb.containers.util.MethodMap", new UnfinalCBP());
    i.addIntegrationProcessor("com.sun.enterprise.deployment.BundleDescriptor", new BundleDescriptorCBP());
    i.addIntegrationProcessor("com.sun.enterprise.deployment.archivist.Archivist", new ArchivistCBP());
    i.addIntegrationProcessor("com.sun.enterprise.deployment.EjbBundleDescriptor", new EjbBundleDescriptorCBP());
    i.addIntegrationProcessor("com.sun.enterprise.deployment.EjbDescriptor", new EjbDescriptorCBP());
    i.addIntegrationProcessor("com.sun.ejb.containers.StatelessSessionContainer", new StatelessSessionContainerCBP());
    i.addIntegrationProcessor("com.sun.ejb.containers.StatefulSessionContainer", new StatefulSessionContainerCBP());
    i.addIntegrationProcessor("com.sun.ejb.containers.AbstractSingletonContainer", new AbstractSingletonContainerCBP());
    i.addIntegrationProcessor("com.sun.enterprise.webservice.monitoring.WebServiceTesterServlet", new WebServiceTesterServletCBP());
    i.addIntegrationProcessor("com.sun.enterprise.instance.AppsManager", new AppsManagerCBP());
    i.addIntegrationProcessor("com.sun.ejb.EJBUtils", new EjbUtilsCBP());
    
    // the same class may live in either package
    i.addIntegrationProcessor(
      new String[] {"com.sun.corba.ee.impl.codegen.CodeGeneratorUtil", "com.sun.corba.ee.impl.orbutil.codegen.CodeGeneratorUtil"},
      new CodeGeneratorUtilCBP()
    );
    
    // The name translator has a single known location, so unlike the entries around it, one plain
    // name is enough.
    i.addIntegrationProcessor("com.sun.corba.ee.impl.presentation.rmi.IDLNameTranslatorImpl", new IDLNameTranslatorImplCBP());
    
    // The stub base lives in either a bcel or a codegen package, and the stub factory below does
    // too, so each pair shares one processor.
    i.addIntegrationProcessor(
      new String[] {"com.sun.corba.ee.impl.presentation.rmi.bcel.BCELStubBase", "com.sun.corba.ee.impl.presentation.rmi.codegen.CodegenStubBase"},
      new CodegenStubBaseCBP()
    );
    
    i.addIntegrationProcessor(
      new String[] {"com.sun.corba.ee.impl.presentation.rmi.bcel.StubFactoryBCELImpl", "com.sun.corba.ee.impl.presentation.rmi.codegen.StubFactoryCodegenImpl"},
      new StubFactoryCodegenImplCBP()
    );
  }

  /**
   * Returns true only if at least one of the two bootstrap class files can be found and the loader
   * is the system class loader; any other loader, such as a deployed application's, gets false
   * even if it can see those classes.
   */
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
    return (classLoader.getResource("com/sun/enterprise/server/PELaunch.class") != null ||
            classLoader.getResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class") != null) &&
            classLoader==MiscUtil.getSystemClassLoader();
  }

  /**
   * The name, description and id are fixed strings; the id must stay stable if other configuration
   * refers to the plugin by it.
   */
  public String getName() {
    return "GlassFish EJB Plugin";
  }

  @Override
  public String getDescription() {
    return "Supports adding new methods to EJB interfaces.";
  }

  public String getId() {
    return "glassfish_plugin";
  }

  /**
   * No author or website is declared, so both getters return null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
