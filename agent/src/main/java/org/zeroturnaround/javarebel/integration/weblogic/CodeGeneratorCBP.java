package org.zeroturnaround.javarebel.integration.weblogic;

/**
 * The EJB code generator takes the same class path as the compiler, so it gets the same hook.
 */
public class CodeGeneratorCBP extends CompilerInvokerCBP {
}
