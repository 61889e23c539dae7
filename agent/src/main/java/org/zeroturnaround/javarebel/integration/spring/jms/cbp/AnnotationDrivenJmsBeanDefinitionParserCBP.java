/*
 * Rewrites a Spring JMS bean definition parser's parse method so each call it makes to a method
 * named error runs only when Spring bean definitions are not being reloaded.
 */
package org.zeroturnaround.javarebel.integration.spring.jms.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotationDrivenJmsBeanDefinitionParserCBP extends JavassistClassBytecodeProcessor {


 /**
  * Javassist throws if the class declares no method named parse, which fails this processing step.
  */
 public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
        {

            // $proceed($$) makes the original call with its original arguments; when reloading,
            // the call is skipped entirely.
            ctClass.getDeclaredMethod("parse").instrument (
                new JavassistUtil.MethodCallReplaceEditor (
                    "error" , // error reports are suppressed while bean definitions are being reloaded

                    "if (!org.springframework.beans.JrBeanReloader.isReloadingBeanDefinitions()) {" +
                        "  $_ = $proceed($$);" +
                    "}"
                )
            );

        }

}
