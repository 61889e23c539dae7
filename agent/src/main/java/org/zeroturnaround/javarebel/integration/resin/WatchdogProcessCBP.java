/*
 * Patches the Resin watchdog class that starts the server JVM. Around each ServerSocket.accept in
 * connectToChild it adds logging; that step is skipped if the method is absent. In createProcess,
 * the computed classpath gets a patch file from ResinPatchHelper.createResinPatch put in front,
 * and the child's argument list is passed through processArguments before Boot.exec or
 * ProcessBuilder.command receives it. processArguments is static and public because the injected
 * source calls it by its simple name through the imported package.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.io.File;
import java.util.List;
import java.util.ListIterator;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.AgentUtil;

public class WatchdogProcessCBP extends JavassistClassBytecodeProcessor
{

    public WatchdogProcessCBP()
    {
    }

    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
        throws Exception
    {
        cp.importPackage("java.io");
        cp.importPackage("java.net");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.resin");
        processConnectToChild(ctClass);
        processCreateProcess(classLoader, ctClass);
    }

    private void processConnectToChild(CtClass ctClass)
        throws CannotCompileException
    {
        try
        {
            // The accept call itself is unchanged; it is only wrapped with logging before and
            // after.
            ctClass.getDeclaredMethod("connectToChild").instrument(new ExprEditor() {

                public void edit(MethodCall m)
                    throws CannotCompileException
                {
                    if("java.net.ServerSocket".equals(m.getClassName()) && "accept".equals(m.getMethodName()))
                    {
                        String code = (new StringBuffer()).append("{").append("  Logger log = LoggerFactory.getInstance();").append("  if (log.isEnabled()) {").append("    log.log(\"JRebel-Resin: Listening for connections on port \" + $0.getLocalPort());").append("  }").append("  Socket result = $proceed($$);").append("  $_ = result;").append("  if (log.isEnabled()) {").append("    log.log(\"JRebel-Resin: Accepted connection \" + result + \" on port \" + $0.getLocalPort());").append("  }").append("}").toString();
                        m.replace(code);
                    }
                }

            });
        }
        catch(NotFoundException e) { }
    }
    
    private void processCreateProcess(final ClassLoader classLoader, CtClass ctClass)
        throws Exception
    {
        // The patch file is created once per processed class, before instrumenting, and its path
        // is compiled into the injected source as a string literal.
        final File file = ResinPatchHelper.createResinPatch(classLoader);
        ctClass.getDeclaredMethod("createProcess").instrument(new ExprEditor() {

            public void edit(MethodCall m)
                throws CannotCompileException
            {
                String className = m.getClassName();
                String methodName = m.getMethodName();
                // A calculateClassPath call on ResinWatchdogManager or WatchdogArgs goes to the
                // else branch, which prepends the patch file. Otherwise only Boot.exec or
                // ProcessBuilder.command calls are changed, with their first argument handed to
                // processArguments before the original call.
                if(!className.equals("com.caucho.boot.ResinWatchdogManager") && !className.equals("com.caucho.boot.WatchdogArgs") || !methodName.equals("calculateClassPath"))
                {
                    if(className.equals("com.caucho.boot.Boot") && methodName.equals("exec") || className.equals("java.lang.ProcessBuilder") && methodName.equals("command"))
                    {
                        String code = (new StringBuffer()).append("{").append("  WatchdogProcessCBP.processArguments($1);").append("  $_ = $proceed($$);").append("}").toString();
                        m.replace(code);
                    }
                } else
                {
                    // Gives "<patch path><separator><original classpath>"; for example, with path
                    // /tmp/p.jar and ':' the result is "/tmp/p.jar:" + original. The path is
                    // escaped because it is embedded in a Java string literal.
                    String code = (new StringBuffer()).append("{").append("  String result = $proceed($$);").append("  Logger log = LoggerFactory.getInstance();").append("  if (log.isEnabled()) {").append("    log.log(\"JRebel-Resin: Resin original classpath: \" + result);").append("  }").append("  result = \"").append(WatchdogProcessCBP.escape(file.getPath())).append(WatchdogProcessCBP.CLASSPATH_SEPARATOR).append("\" + result;").append("  if (log.isEnabled()) {").append("    log.log(\"JRebel-Resin: Resin modified classpath: \" + result);").append("  }").append("  $_ = result;").append("}").toString();
                    m.replace(code);
                }
            }

        });
    }

    /**
     * Modifies the list in place. Both inserts go to index 1, so the final order is element 0,
     * then -javaagent, then -noverify. An empty or unmodifiable list throws; every Throwable is
     * logged and the list is left however far it got.
     */
    public static void processArguments(List list)
    {
        try
        {
            list.add(1, "-noverify");
            list.add(1, JAVA_AGENT);
            // Log-file renaming runs only when this JVM itself has rebel.log.file set.
            if(System.getProperty("rebel.log.file") != null)
            {
                ListIterator iter = list.listIterator();
                while(iter.hasNext()) 
                    {
                        String arg = (String)iter.next();
                        if(arg.startsWith("-Drebel.log.file="))
                        {
                            // Inserts "-fork" before the file extension:
                            // "-Drebel.log.file=/tmp/rebel.log" becomes "/tmp/rebel-fork.log". If
                            // the last dot is inside the prefix or before the last path separator,
                            // as in "/tmp/a.d/rebel", "-fork" is appended at the end instead,
                            // giving "/tmp/a.d/rebel-fork".
                            int pos = arg.lastIndexOf('.');
                            // Both '/' and the platform separator are considered, so either style
                            // of path is handled on Windows.
                            int sep = Math.max(arg.lastIndexOf('/'), arg.lastIndexOf(File.separatorChar));
                            String newArg;
                            if(pos < "-Drebel.log.file=".length() || pos < sep)
                            {
                                newArg = (new StringBuffer()).append(arg).append("-fork").toString();
                            } else
                            {
                                newArg = (new StringBuffer()).append(arg.substring(0, pos)).append("-fork").append(arg.substring(pos)).toString();
                            }
                            iter.set(newArg);
                        }
                    }
            }
            if(log.isEnabled())
                log.log((new StringBuffer()).append("JRebel-Resin: Exec args:").append(list).toString());
        }
        catch(Throwable e)
        {
            log.error(e);
        }
    }

    /**
     * Puts a backslash before each '"' and '\' so the text can sit inside a Java string literal;
     * for example, C:\p.jar becomes C:\\p.jar.
     */
    static String escape(String string)
    {
        StringBuffer result = new StringBuffer(string.length());
        for(int i = 0; i < string.length(); i++)
        {
            char ch = string.charAt(i);
            if(ch == '"' || ch == '\\')
                result.append('\\');
            result.append(ch);
        }

        return result.toString();
    }

    private static final Logger log = LoggerFactory.getInstance();
    /**
     * Set from File.pathSeparatorChar, and used between the patch path and the original classpath.
     */
    static final char CLASSPATH_SEPARATOR;
    private static final String NO_VERIFY = "-noverify";
    /**
     * "-javaagent:" followed by the agent jar path, computed once when the class initializes.
     */
    private static final String JAVA_AGENT;
    private static final String REBEL_LOG_FILE = "rebel.log.file";
    private static final String REBEL_LOG_FILE_PREFIX = "-Drebel.log.file=";
    private static final String REBEL_LOG_FILE_SUFFIX = "-fork";
    
    static 
    {
        CLASSPATH_SEPARATOR = File.pathSeparatorChar;
        JAVA_AGENT = (new StringBuffer()).append("-javaagent:").append(AgentUtil.getRebelJarPath()).toString();
    }


}
