/*
 * Patches Velocity's ClassMap so that its method cache is rebuilt when the class it describes is
 * reloaded. process first requires a methodCache field, a clazz field of type java.lang.Class and
 * a createMethodCache method returning the cache's type, and leaves the class unchanged if any
 * check fails. It then makes the class a ClassEventListener, removes final from methodCache,
 * registers each new instance as a reload listener at the end of every constructor, and adds
 * priority and onClassEvent methods.
 */
package org.zeroturnaround.javarebel.velocity.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassMapCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        
        // Lets the injected source below name ReloaderFactory, ClassEventListener and
        // LoggerFactory without package prefixes.
        classPool.importPackage("org.zeroturnaround.javarebel");
        
        CtField methodCacheField = null;
        CtField clazzField = null;
        try {
            methodCacheField = ctClass.getDeclaredField("methodCache");
            clazzField = ctClass.getDeclaredField("clazz");
        }
        catch (NotFoundException e) {
            // no methodCache or clazz field
            return;
        }

        try {
            CtMethod ctMethod = ctClass.getDeclaredMethod("createMethodCache");
            // createMethodCache must return the type of the cache field
            if (!ctMethod.getReturnType().equals(methodCacheField.getType())) return;
        }
        catch (NotFoundException e) {
            // no createMethodCache, not velocity it seems
            return;
        }
        
        // clazz must be a java.lang.Class
        if (!"java.lang.Class".equals(clazzField.getType().getName())) {
            return;
        }
        
        // The interface name comes from a lazily cached Class lookup and is then resolved in the
        // pool being edited.
        ctClass.addInterface(classPool.get((classEventListenerClass != null ? classEventListenerClass :
            (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener"))).getName()));
        
        // onClassEvent assigns methodCache after construction, which a final field would not
        // allow.
        methodCacheField.setModifiers(methodCacheField.getModifiers() & ~Modifier.FINAL);
        
        CtConstructor[] constructors = ctClass.getConstructors();
        for (int i = 0; i < constructors.length; ++i) {
            CtConstructor constructor = constructors[i];
            // $0 is the new instance, and insertAfter runs this after the constructor body, so
            // registration happens once the object is built.
            constructor.insertAfter("ReloaderFactory.getInstance().addClassReloadListener($0);");
        }
        
        ctClass.addMethod(CtNewMethod.make(
                "public int priority() {" +
                "\treturn ClassEventListener.PRIORITY_DEFAULT;" +
                "}", ctClass));

        // rebuild the method cache when the mapped class is reloaded
        CtMethod onClassEventMethod = CtNewMethod.make(
                "public void onClassEvent(int eventType, Class clazz) {" +
                "\tif (eventType != ClassEventListener.EVENT_RELOADED || clazz != this.clazz) return; " +
                "\tmethodCache = createMethodCache();" +
                "\tLoggerFactory.getInstance().log(\"Reloading velocity cache for: \" + clazz);" +
                "}", ctClass);
        
        // The added handler ignores every event except a reload of the same Class object that is
        // held in clazz.
        ctClass.addMethod(onClassEventMethod);
        
    }

    
    

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    
    static Class classEventListenerClass;
}
