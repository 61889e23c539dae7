/*
 * Gives Spring's PropertyValue a marshalled string copy of its value, taken once after
 * construction, and replaces equals. Name and source must still match. While bean definitions are
 * being compared and both strings exist, equality is decided by those strings; otherwise it falls
 * back to null-safe equality of the raw values.
 */
package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PropertyValueCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The helper adds a jrLog logger and the string field, then sets the string after leaf
    // constructors. The # form calls a static method; later changes to value do not update the
    // stored string.
    CBPs.process(cp, ctClass)
      .importPackage("org.springframework.beans")
      .importPackage("org.springframework.util")
      
      .addLoggerField("jrLog", "Spring")
      .addField("private String _jr_valueAsString;")
      .insertAfterLeafCtors(
          "{"+
          "  _jr_valueAsString = " + JrBeanReloader.class.getName() + "#marshalPropertyValue($0.value);" +
          "}");
    
    // Looks up the equals(Object) overload by its exact parameter type, so any other equals
    // overloads are left alone.
    CtMethod equals = ctClass.getDeclaredMethod("equals", cp.get(new String[]{Object.class.getName()}));
    // For example, two "url" values with equal marshalled strings but value objects whose equals
    // is false are equal during comparison and unequal otherwise. A null string on either side
    // always falls back to the value check.
    equals.setBody(
        "{" +
        "  if ($0 == $1) {" +
        "    return true;" +
        "  }" +
        "  if (!($1 instanceof PropertyValue)) {" +
        "    return false;" +
        "  }" +
        "  PropertyValue other = (PropertyValue) $1;" +
        "  if (!name.equals(other.name) || !ObjectUtils.nullSafeEquals(getSource(), other.getSource())) {" +
        "    return false;" +
        "  }" +
        // Compare with marshalled versions
        "  if (" + JrBeanReloader.class.getName() + "#isComparingBeanDefinitions() " +
        "      && _jr_valueAsString != null && other._jr_valueAsString != null) {" +
        "    jrLog.trace(\"Comparing marshalled PropertyValues: '{}' vs '{}'\", _jr_valueAsString, other._jr_valueAsString);" +
        "    return _jr_valueAsString.equals(other._jr_valueAsString);" +
        "  }" +
        // Compare 'value' property 
        "  return ObjectUtils.nullSafeEquals(value, other.value);" +
        "}");
      
  }
}
