/*
 * Turns the JPA entity manager factory into a JrEntityManagerFactory whose metamodel can be
 * rebuilt from metadata. Constructors store the configuration values and metadata in added fields
 * and register the factory with a JrSessionFactory. jrGetMetadata removes the factory from the
 * registry by name and returns the stored metadata. jrReconfigure rebuilds the metamodel and
 * reapplies named entity graphs from the metadata it is given.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.hibernate.JrEntityManagerFactory;
import org.zeroturnaround.javarebel.hibernate.JrSessionFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EntityManagerFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.jpa.internal.metamodel");
    cp.importPackage("org.hibernate.boot.spi");
    cp.importPackage("java.util");
    cp.importPackage("org.hibernate.jpa.internal");

    cp.importPackage(JrEntityManagerFactory.class.getName());
    cp.importPackage(JrSessionFactory.class.getName());

    CtField f = ctClass.getDeclaredField("metamodel");
    // FINAL is dropped so that jrReconfigure can reassign metamodel after construction, and
    // VOLATILE is added so that other threads see the new value once it is assigned.
    f.setModifiers((f.getModifiers() & ~Modifier.FINAL) | Modifier.VOLATILE);

    // These final fields are set only in constructors that call super. A constructor that
    // delegates through this(...) therefore still assigns each of them exactly once.
    ctClass.addField(CtField.make("private transient final Map __configurationValues;", ctClass));
    ctClass.addField(CtField.make("private transient final MetadataImplementor __metadata;", ctClass));

    // This nested enum is referenced in the snippet source by its binary name, which contains $.
    String popSetting = ctClass.getName() + "$JpaMetaModelPopulationSetting";

    // Reads the population setting from the stored configuration values. Unless it is DISABLED, a
    // new metamodel is built from the given metadata's entity bindings and mapped superclasses,
    // ignoring unsupported types only for IGNORE_UNSUPPORTED. Named entity graphs are applied in
    // either case.
    ctClass.addMethod(CtMethod.make(
            "public void jrReconfigure(Object oldMetadata) {"
          + "  MetadataImplementor metadata = (MetadataImplementor) oldMetadata;"
          + "  " + popSetting + " jpaMetaModelPopulationSetting = determineJpaMetaModelPopulationSetting(__configurationValues);"
          + "  if (" + popSetting + ".DISABLED != jpaMetaModelPopulationSetting) {"
          + "    this.metamodel = MetamodelImpl.buildMetamodel("
          + "        metadata.getEntityBindings().iterator(),"
          + "        metadata.getMappedSuperclassMappingsCopy(),"
          + "        sessionFactory,"
          + "        " + popSetting + ".IGNORE_UNSUPPORTED == jpaMetaModelPopulationSetting"
          + "    );"
          + "  }"
          + "  applyNamedEntityGraphs( metadata.getNamedEntityGraphs().values() );"
          + "}", ctClass));

    // Unregisters this factory under its name before handing out the metadata.
    ctClass.addMethod(CtMethod.make(
            "public Object jrGetMetadata() {"
          + "  EntityManagerFactoryRegistry.INSTANCE.removeEntityManagerFactory(this.entityManagerFactoryName, this);"
          + "  return __metadata;"
          + "}", ctClass));

    ctClass.addInterface(cp.get(JrEntityManagerFactory.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor ct : constructors) {
      if (ct.callsSuper()) {//only constructors that call super(), not this(...)
        // $3 and $5 are the third and fifth constructor parameters. insertBeforeBody places the
        // assignments after the super call and before the original body.
        ct.insertBeforeBody("__configurationValues = $5;" + "__metadata = $3;");
        // $0 is this. The code runs after the body has set sessionFactory, and registers only when
        // that factory is a JrSessionFactory.
        ct.insertAfter(
                "if (sessionFactory instanceof JrSessionFactory) {"
              + "  ((JrSessionFactory)sessionFactory).addEntityManagerFactory((JrEntityManagerFactory)$0);"
              + "}"
        );
      }
    }
  }

}
