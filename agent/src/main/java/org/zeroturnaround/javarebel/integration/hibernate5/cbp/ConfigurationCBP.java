/*
 * Instruments Hibernate's Configuration class, or the direct superclass of a processed subclass,
 * so that constructor calls and calls to public configuring methods are recorded into a
 * CommonReplayRecorder. The same recorder is passed to MetadataSources. Each constructor creates a
 * ReplayRecorder from its reflective Constructor and arguments. Public methods whose names start
 * with add, configure, merge, scan, set or buildSessionFactory report entry with their reflective
 * Method and arguments, and exit with their return value. buildArgsBuffer generates the Class[]
 * cls array that both kinds of hook use to find the reflective member.
 */
package org.zeroturnaround.javarebel.integration.hibernate5.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtPrimitiveType;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.hibernate.CommonReplayRecorder;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Used only to report public methods whose recording could not be added.
   */
  private final static Logger log = LoggerFactory.getLogger("Hibernate5");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.hibernate5");
    cp.importPackage(CommonReplayRecorder.class.getName());

    // A class whose simple name is Configuration receives the field itself. Otherwise the field
    // and the public metadataSources go on the direct superclass, where the injected code in this
    // class can reach them.
    if ("Configuration".equals(ctClass.getSimpleName())) {
      ctClass.addField(CtField.make("protected transient CommonReplayRecorder jrRecorder;", ctClass));
      JavassistUtil.makeFieldPublic(ctClass, "metadataSources");
    } else {
      CtClass conf = ctClass.getSuperclass();
      conf.addField(CtField.make("protected transient CommonReplayRecorder jrRecorder;", conf));
      JavassistUtil.makeFieldPublic(conf, "metadataSources");
    }

    // This must run before the constructors are patched, because their injected code calls
    // __jrSetReplayRecorder and would not compile without that method.
    patchMetadataSources(cp);

    {
      CtConstructor[] constructors = ctClass.getConstructors();
      for (CtConstructor c : constructors) {
        StringBuilder buffer = buildArgsBuffer(c.getParameterTypes());
        // For a constructor (String, int[]), the generated code fills cls with String.class and
        // Class.forName("[I"). It then passes getDeclaredConstructor(cls) and $args to
        // ReplayRecorder.
        buffer.append("jrRecorder = new ReplayRecorder(")
            .append(ctClass.getName()).append(".class.getDeclaredConstructor(cls), $args);");
        // In the subclass case this reads the inherited field, which is why metadataSources is
        // made public above.
        buffer.append("this.metadataSources.__jrSetReplayRecorder(jrRecorder);");
        c.insertAfter(buffer.toString());
      }
    }

    {
      CtMethod[] methods = ctClass.getDeclaredMethods();
      for (CtMethod m : methods) {
        // Only public methods declared on the processed class itself are considered; inherited
        // methods are not instrumented here.
        if (Modifier.isPublic(m.getModifiers())) {
          // A NotFoundException for one method is logged, and that method is skipped without
          // stopping the loop.
          try {
            addRecording(ctClass, m);
          } catch (NotFoundException e) {
            log.warn("skipping recorder instrumentation on Configuration#" + m.getName() + ": " + e.getMessage());
          }
        }
      }
    }

    CtMethod addDirectoryMethod = JavassistUtil.getDeclaredMethod(ctClass, "addDirectory");
    if (addDirectoryMethod != null) {//only when this Hibernate version declares the method
      JavassistUtil.createMethodStopWatch(addDirectoryMethod, "Hibernate5", "Hibernate5#addDirectory");
    }
    // Only the overload that takes a ServiceRegistry is timed.
    CtMethod buildSessionFactoryMethod = JavassistUtil.getDeclaredMethod(ctClass, "buildSessionFactory", new String[]{"org.hibernate.service.ServiceRegistry"});
    if (buildSessionFactoryMethod != null) {//only when this Hibernate version declares the method
      JavassistUtil.createMethodStopWatch(buildSessionFactoryMethod, "Hibernate5", "Hibernate5#buildSessionFactory");
    }
  }

  /**
   * Adds an empty __jrSetReplayRecorder(CommonReplayRecorder) method to MetadataSources, which is called from the
   * instrumented Configuration constructors.
   */
  private void patchMetadataSources(ClassPool cp) throws CannotCompileException, NotFoundException {
    CtClass metadataSources = cp.get("org.hibernate.boot.MetadataSources");
    metadataSources.addMethod(CtMethod.make("public void __jrSetReplayRecorder(CommonReplayRecorder jrRecorder) {}", metadataSources));
  }

  /**
   * Leaves m unchanged unless its name starts with one of the listed prefixes. The parameter types
   * come from m itself, so the recorded Method is the exact overload that was called.
   */
  public static void addRecording(CtClass ctClass, CtMethod m) throws CannotCompileException, NotFoundException {
    String name = m.getName();
    if (name.startsWith("add") ||
        name.startsWith("configure") ||
        name.startsWith("merge") ||
        name.startsWith("scan") ||
        name.startsWith("set") ||
        name.startsWith("buildSessionFactory")) {

      // The null check covers calls made before the constructor epilogue has set jrRecorder, such
      // as calls from inside a constructor body.
      m.insertBefore(
          buildArgsBuffer(m.getParameterTypes())
              .append("if (jrRecorder != null) jrRecorder.methodEnter(")
              .append(ctClass.getName()).append(".class.getDeclaredMethod(\"").append(name).append("\", cls), $args);")
              .toString()
      );
      boolean voidMethod = m.getReturnType() == CtClass.voidType;
      // With asFinally set to true, the exit hook also runs when the method throws, and $_ then
      // holds the default value. A void method calls methodExit with no argument.
      m.insertAfter("if (jrRecorder != null) jrRecorder.methodExit(" + (voidMethod ? "" : "$_") + ");", true);
    }
  }

  /**
   * Returns Java source that declares cls with one Class per parameter, in order. Non-array types
   * use T.class, including primitives such as int.class. Arrays use Class.forName with a
   * descriptor: String[][] becomes "[[Ljava.lang.String;" and int[] becomes "[I". An empty types
   * array gives new Class[0].
   */
  public static StringBuilder buildArgsBuffer(CtClass[] types) throws NotFoundException, CannotCompileException {
    StringBuilder buf = new StringBuilder();
    buf.append("Class[] cls=new Class[").append(types.length).append("];");
    for (int i = 0; i < types.length; i++) {
      CtClass type = types[i];
      buf.append("cls[").append(i).append("]=");
      if (!type.isArray()) {
        buf.append(type.getName()).append(".class;");
      } else {
        buf.append("Class.forName(\"");
        while (type.isArray()) {
          buf.append("[");
          type = type.getComponentType();
        }
        if (type.isPrimitive()) {
          buf.append(((CtPrimitiveType) type).getDescriptor());
        } else {
          buf.append("L" + type.getName() + ";");
        }
        buf.append("\");");
      }
    }
    return buf;
  }


}
