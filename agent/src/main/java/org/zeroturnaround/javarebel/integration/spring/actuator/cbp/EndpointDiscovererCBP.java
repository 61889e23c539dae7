/*
 * Makes Actuator's EndpointDiscoverer rebuild its endpoints after Spring beans change. The class
 * becomes a JrBeanEventListener registered from its leaf constructors. Each event hands the
 * changed classes to an MvcEndpointUtil helper, clears the endpoints field and sets jrHasReloaded.
 * Inside createEndpointBeans, putIfAbsent calls are rewritten so that a duplicate id also stores
 * the new bean under a derived key and, after a reload, looks absent. discoverEndpoints passes the
 * result of createEndpointBeans through the helper's filterEndpoints.
 */
package org.zeroturnaround.javarebel.integration.spring.actuator.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.boot.MvcEndpointUtil;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.springframework.beans.BeanChangeEvent;
import org.springframework.beans.JrBeanEventListener;

public class EndpointDiscovererCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(BeanChangeEvent.class.getName());
    cp.importPackage(JrBeanReloader.class.getName());
    cp.importPackage(MvcEndpointUtil.class.getName());

    // One helper per discoverer instance. It receives the changed classes and filters the beans
    // created by createEndpointBeans.
    ctClass.addField(CtField.make(
            "protected final MvcEndpointUtil jrHelper = new MvcEndpointUtil();", ctClass));
    // Stays false until the first change event. Before that point, the rewritten putIfAbsent
    // returns what the original call returned.
    ctClass.addField(CtField.make(
            "private volatile boolean jrHasReloaded = false;", ctClass));
    implementJrBeanEventListener(cp, ctClass);

    // Only calls named putIfAbsent inside createEndpointBeans are rewritten. Here $0 is the target
    // map, $1 the id and $2 the new bean.
    ctClass.getDeclaredMethod("createEndpointBeans").instrument(
            // this method has putIfAbsent, that would prevent reloading
            new ExprEditor() {

              @Override
              public void edit(MethodCall m) throws CannotCompileException {
                if ("putIfAbsent".equals(m.getMethodName())) {
                  // When an id is already present, the new bean is also stored under the id plus
                  // its identity hash. For example, id "health" with identity hash 12345 becomes
                  // key "health12345". After a reload, $_ is forced to null, so the caller sees
                  // the id as new instead of getting the existing bean back.
                  m.replace(
                          "{" +
                                  "  $_ = $proceed($$);" +
                                  "  if ($_ != null) {" +
                                  "    $0.put($1 + Integer.toString(System.identityHashCode($2)), $2);" +
                                  "    if (jrHasReloaded) {" +
                                  "      $_ = null;" +
                                  "    }" +
                                  "  }" +
                                  "}");
                }
              }
            }
    );

    // Wraps the result of each createEndpointBeans call inside discoverEndpoints with
    // jrHelper.filterEndpoints before the method goes on.
    ctClass.getDeclaredMethod("discoverEndpoints")
            .instrument(
                    new JavassistUtil.MethodCallReplaceEditor(
                            "createEndpointBeans",
                            "$_ = jrHelper.filterEndpoints($proceed($$));"));

  }

  private void implementJrBeanEventListener(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    // Order inside the listener: the changed classes reach the helper first, then the endpoints
    // field is cleared and the reload flag is set for later putIfAbsent calls.
    ctClass.addMethod(
            CtNewMethod.make(
                    "public void beansMayHaveChanged(BeanChangeEvent event) {" +
                            "  jrHelper.provideChangedClasses(event.classes);" +
                            "  endpoints = null;" +
                            "  jrHasReloaded = true;" +
                            "}"
                    , ctClass));
    // Registers each new instance as a Spring bean event listener after its leaf constructors
    // finish.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("JrBeanReloader.addSpringBeanEventListener(this);");

  }
}
