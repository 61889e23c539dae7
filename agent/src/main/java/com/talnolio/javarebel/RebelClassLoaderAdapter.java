/*
 * Rewrites the start of a class loader's findClass, findResource and findResources methods,
 * matched by exact name and descriptor, so injected calls run before the original body; any other
 * method passes unchanged. findClass first registers the loader, then, holding the loader's
 * monitor, asks the RebelRuntime for a reloadable class and returns it if one is found. The two
 * resource methods ask the Integration whether the resource is replaced and, if so, return its
 * answer. Helper classes are resolved lazily by loadClass, cached in static fields, and used only
 * to build names and descriptors for the emitted calls.
 */
package com.talnolio.javarebel;

/**
 * Method adapter that adds hooks to the findClass, findResource and findResources methods of a class loader.
 */
public class RebelClassLoaderAdapter extends MethodAdapter implements CodeAdvice {

    /**
     * Name and descriptor of the method being adapted; visitCode compares them to choose which
     * code to inject.
     */
    private String name;

    private String descriptor;

    public RebelClassLoaderAdapter(CodeEmitter mv, String name, String descriptor) {
        super(mv);
        this.name = name;
        this.descriptor = descriptor;
    }

    public void visitCode() {
        super.visitCode();
        // The injected code follows super.visitCode() and precedes every original instruction, so
        // it runs first on each call. At most one of the three name checks can match.
        if (name.equals("findClass") && descriptor.equals("(Ljava/lang/String;)Ljava/lang/Class;")) {

            // registerRebelClassLoader(this)
            emitter.emitVar(25, 0); // ALOAD
            // Registration runs on every findClass call, outside the synchronized block. The
            // descriptor takes a URLClassLoader, so the adapted loader must be assignable to it
            // for the call to verify.
            emitter.emitInvoke(184, JavaType.internalName(rebelClassLoaderClass == null ? (rebelClassLoaderClass = loadClass("com.talnolio.javarebel.v") ) : rebelClassLoaderClass ), "registerRebelClassLoader", "(Ljava/net/URLClassLoader;)V"); // INVOKESTATIC

            // synchronized (this) {
            //     if (isRebelClassLoader(this)) {
            //         Class ret = getRebelClassLoader(this).getRebelRuntime().loadReloadableClass(arg0);
            //         if (ret != null) {
            //             return ret;
            //         }
            //     }
            // }
            BytecodeLabel tryStart = new BytecodeLabel();
            BytecodeLabel tryEnd = new BytecodeLabel();
            BytecodeLabel fin = new BytecodeLabel();
            // Three catch-any ranges share handler fin, as javac emits for synchronized blocks.
            // They cover the lookup body, the normal-path MONITOREXIT and the handler's own
            // MONITOREXIT, so the monitor is released whatever throws.
            emitter.addTryCatch(tryStart, tryEnd, fin, null);
            BytecodeLabel startFinally = new BytecodeLabel();
            BytecodeLabel endFinally = new BytecodeLabel();
            emitter.addTryCatch(startFinally, endFinally, fin, null);
            BytecodeLabel exObject = new BytecodeLabel();
            emitter.addTryCatch(fin, exObject, fin, null);

            // Slot 0 is this and slot 1 the String name. Slot 2 keeps the locked object for each
            // MONITOREXIT, and slot 3 holds the looked-up class.
            int firstDynamicVar = 2;

            emitter.emitVar(25, 0); // ALOAD
            emitter.emitOp(89); // DUP
            emitter.emitVar(58, firstDynamicVar); // ASTORE 2
            emitter.emitOp(194); // MONITORENTER

            emitter.placeLabel(tryStart);

            emitter.emitVar(25, 0); // ALOAD
            emitter.emitInvoke(184, JavaType.internalName(rebelClassLoaderClass == null ? (rebelClassLoaderClass = loadClass("com.talnolio.javarebel.v") ) : rebelClassLoaderClass ), "isRebelClassLoader", "(Ljava/lang/ClassLoader;)Z"); // INVOKESTATIC
            // When this is not a rebel class loader, jump to the normal release path and on into
            // the original body.
            emitter.emitJump(153, startFinally); // IFEQ
            emitter.emitVar(25, 0); // ALOAD
            emitter.emitInvoke(184, JavaType.internalName(rebelClassLoaderClass == null ? (rebelClassLoaderClass = loadClass("com.talnolio.javarebel.v") ) : rebelClassLoaderClass ), "getRebelClassLoader", "(Ljava/lang/ClassLoader;)" + JavaType.descriptorOf(rebelRuntimeClass == null ? (rebelRuntimeClass = loadClass("com.talnolio.javarebel.RebelRuntimeHost") ) : rebelRuntimeClass )); // INVOKESTATIC
            // getRebelRuntime is an interface call on RebelRuntimeHost, while loadReloadableClass
            // is a virtual call on RebelRuntime. Each invoke opcode must match whether its owner
            // is an interface.
            emitter.emitInvoke(185, JavaType.internalName(rebelRuntimeClass == null ? (rebelRuntimeClass = loadClass("com.talnolio.javarebel.RebelRuntimeHost") ) : rebelRuntimeClass ), "getRebelRuntime", "()" + JavaType.descriptorOf(rebelLoaderClass == null ? (rebelLoaderClass = loadClass("com.talnolio.javarebel.RebelRuntime") ) : rebelLoaderClass )); // INVOKEINTERFACE
            emitter.emitVar(25, 1); // ALOAD
            emitter.emitInvoke(182, JavaType.internalName(rebelLoaderClass == null ? (rebelLoaderClass = loadClass("com.talnolio.javarebel.RebelRuntime") ) : rebelLoaderClass ), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;"); // INVOKEVIRTUAL
            emitter.emitVar(58, 1 + firstDynamicVar); // ASTORE
            emitter.emitVar(25, 1 + firstDynamicVar); // ALOAD
            // A null class means nothing reloadable was found, so the monitor is released and the
            // original lookup runs.
            emitter.emitJump(198, startFinally); // IFNULL
            // The class is pushed before unlocking and stays on the stack for ARETURN.
            emitter.emitVar(25, 1 + firstDynamicVar); // ALOAD

            emitter.emitVar(25, firstDynamicVar); // ALOAD
            emitter.emitOp(195); // MONITOREXIT
            emitter.placeLabel(tryEnd); // end try, so that we don't enter finally
            emitter.emitOp(176); // ARETURN

            emitter.placeLabel(startFinally); // start finally
            emitter.emitVar(25, firstDynamicVar); // ALOAD
            emitter.emitOp(195); // MONITOREXIT
            emitter.placeLabel(endFinally);
            BytecodeLabel l5 = new BytecodeLabel();
            emitter.emitJump(167, l5); // GOTO, skip exception catching block
            emitter.placeLabel(fin); //exception catching block
            // On entry the thrown exception is on the stack; the monitor is released and ATHROW
            // rethrows that exception unchanged.
            emitter.emitVar(25, firstDynamicVar); // ALOAD
            emitter.emitOp(195); // MONITOREXIT
            emitter.placeLabel(exObject);

            emitter.emitOp(191); // ATHROW
            emitter.placeLabel(l5);
        }

        if (name.equals("findResource") && descriptor.equals("(Ljava/lang/String;)Ljava/net/URL;")) {

            // Slot 3 holds the Integration; slot 2 is left untouched here.
            int firstDynamicVar = 2;
            // Integration integration = IntegrationFactory.getInstance();
            // if (integration.isResourceReplaced(this, arg0)) {
            //     return integration.findResource(this, arg0);
            // }
            BytecodeLabel endFinally = new BytecodeLabel();

            emitter.emitInvoke(184, JavaType.internalName(integrationFactoryClass == null ? (integrationFactoryClass = loadClass("org.zeroturnaround.javarebel.IntegrationFactory") ) : integrationFactoryClass ), "getInstance", "()" + JavaType.descriptorOf(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration") ) : integrationClass )); // INVOKESTATIC
            emitter.emitVar(58, firstDynamicVar+1); // ASTORE
            // integration
            emitter.emitVar(25, firstDynamicVar+1);
            // this
            emitter.emitVar(25, 0);
            // arg0
            emitter.emitVar(25, 1);
            emitter.emitInvoke(185, JavaType.internalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration") ) : integrationClass ), "isResourceReplaced", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Z"); // INVOKEINTERFACE

            // Not replaced: jump to the label after the early return, so the original body runs.
            emitter.emitJump(153, endFinally); // IFEQ

            // if above block is executed, then exit early
            emitter.emitVar(25, firstDynamicVar+1);
            // this
            emitter.emitVar(25, 0);
            // arg0
            emitter.emitVar(25, 1);
            emitter.emitInvoke(185, JavaType.internalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration") ) : integrationClass ), "findResource", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/net/URL;"); // INVOKEINTERFACE
            emitter.emitOp(176); // ARETURN

            emitter.placeLabel(endFinally);
        }
        
        // Same as findResource but returning an Enumeration, and the loader is also registered
        // first, as in findClass.
        if (name.equals("findResources") && descriptor.equals("(Ljava/lang/String;)Ljava/util/Enumeration;")) {

            // registerRebelClassLoader(this)
            emitter.emitVar(25, 0); // ALOAD
            emitter.emitInvoke(184, JavaType.internalName(rebelClassLoaderClass == null ? (rebelClassLoaderClass = loadClass("com.talnolio.javarebel.v") ) : rebelClassLoaderClass ), "registerRebelClassLoader", "(Ljava/net/URLClassLoader;)V"); // INVOKESTATIC


            int firstDynamicVar = 2;
            // Integration integration = IntegrationFactory.getInstance();
            // if (integration.isResourceReplaced(this, arg0)) {
            //     return integration.findResources(this, arg0);
            // }
            BytecodeLabel endFinally = new BytecodeLabel();

            emitter.emitInvoke(184, JavaType.internalName(integrationFactoryClass == null ? (integrationFactoryClass = loadClass("org.zeroturnaround.javarebel.IntegrationFactory") ) : integrationFactoryClass ), "getInstance", "()" + JavaType.descriptorOf(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration") ) : integrationClass )); // INVOKESTATIC
            emitter.emitVar(58, firstDynamicVar+1); // ASTORE
            // integration
            emitter.emitVar(25, firstDynamicVar+1);
            // this
            emitter.emitVar(25, 0);
            // arg0
            emitter.emitVar(25, 1);
            emitter.emitInvoke(185, JavaType.internalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration") ) : integrationClass ), "isResourceReplaced", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Z"); // INVOKEINTERFACE

            emitter.emitJump(153, endFinally); // IFEQ

            // if above block is executed, then exit early
            emitter.emitVar(25, firstDynamicVar+1);
            // this
            emitter.emitVar(25, 0);
            // arg0
            emitter.emitVar(25, 1);
            emitter.emitInvoke(185, JavaType.internalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration") ) : integrationClass ), "findResources", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/util/Enumeration;"); // INVOKEINTERFACE
            emitter.emitOp(176); // ARETURN

            emitter.placeLabel(endFinally);
        }
    }

    /**
     * Cached helper classes, filled on first use by the null check around each loadClass call.
     * They are not synchronized, so concurrent first uses may both resolve the class.
     */
    static Class rebelClassLoaderClass;
    static Class rebelRuntimeClass;
    static Class rebelLoaderClass;
    static Class integrationFactoryClass;
    static Class integrationClass;

    /**
     * Class.forName resolves through this class's own loader. A missing class becomes
     * NoClassDefFoundError, an Error, so visitCode can fail without declaring a checked exception.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
