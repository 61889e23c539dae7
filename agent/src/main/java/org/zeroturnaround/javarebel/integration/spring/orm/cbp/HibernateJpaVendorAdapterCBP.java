/*
 * Adds the hibernate.show_sql entry to the JPA property map that Spring's Hibernate vendor adapter
 * returns, using the adapter's own isShowSql value.
 */
package org.zeroturnaround.javarebel.integration.spring.orm.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class HibernateJpaVendorAdapterCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // $_ is the map returned by the patched method. The flag is stored as the string "true" or
    // "false".
    String code = "{ $_.put(\"hibernate.show_sql\", Boolean.toString(this.isShowSql()));}";
    // Whichever method the adapter declares gets the same patch: buildJpaPropertyMap when present,
    // otherwise getJpaPropertyMap.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "buildJpaPropertyMap")) {
      ctClass.getDeclaredMethod("buildJpaPropertyMap").insertAfter(code);
    } else {
      ctClass.getDeclaredMethod("getJpaPropertyMap").insertAfter(code);
    }
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // the patch differs depending on whether buildJpaPropertyMap or getJpaPropertyMap is declared
    return CachingPolicy.keyOnFlags(
        JavassistUtil.hasDeclaredMethod(cp, "org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter", "buildJpaPropertyMap")
    );
  }
}
