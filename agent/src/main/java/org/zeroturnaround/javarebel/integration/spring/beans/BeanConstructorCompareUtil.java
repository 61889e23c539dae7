/*
 * Decides whether a reloaded bean definition needs a different constructor from the one used
 * before. hasConstructorSignatureChanged first compares the explicit constructor arguments:
 * generic ones in list order and indexed ones by index, resolving placeholder strings through the
 * bean factory when raw values differ. Any argument difference counts as a change. Only when the
 * arguments match, EnvironmentUtil.hasJava5 holds, the Autowired class loads, both definitions are
 * JrBeanDefinition and a class name is set does it go further. It then asks the factory's
 * post-processors for candidate constructors and reports a change if none matches the recorded
 * signature text.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.JrBeanDefinition;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.config.ConstructorArgumentValues.ValueHolder;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.util.ObjectUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class BeanConstructorCompareUtil {

  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Spring");
  /**
   * Computed once at class load. It is also false when the class is missing or fails to link,
   * which turns off constructor comparison for the whole run.
   */
  private static final boolean HAS_AUTOWIRED_CLASS = tryLoadAutowiredClass();

  private static boolean tryLoadAutowiredClass() {
    try {
      if (!EnvironmentUtil.hasJava5()) {
        return false;
      }
      // Only probes availability, and the loaded class is discarded; a NoClassDefFoundError falls
      // through to the final return false.
      Class.forName("org.springframework.beans.factory.annotation.Autowired");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    } catch (NoClassDefFoundError e) {
      // ignore
    }
    return false;
  }

  public static boolean hasConstructorSignatureChanged(String beanName, BeanDefinition def, BeanDefinition oldDef, JrDefaultListableBeanFactory beanFactory) {
    // Arguments are checked first, so a mismatch reports a change without loading the bean class.
    if (!equalConstructorArgumentValues(def.getConstructorArgumentValues(), oldDef.getConstructorArgumentValues(), beanFactory)) {
      return true;
    }
    if (shouldTryToCompareConstructors(def, oldDef)) {
      String usedConstructorSignature = ((JrBeanDefinition) oldDef).getUsedConstructorSignature();
      // Without a recorded signature there is nothing to compare against, so no change is
      // reported.
      if (usedConstructorSignature == null) {
        return false;
      }

      List constructorsForAutowiring = getConstructorsForAutowiring(beanName, def, beanFactory);
      // An empty list also comes back when the class can't be loaded or the lookup throws, so
      // those failures count as unchanged.
      if (constructorsForAutowiring.isEmpty()) {
        return false;
      }

      LOG.trace("usedConstructorSignature: "+usedConstructorSignature);
      LOG.trace("constructorsForAutowiring: "+constructorsForAutowiring);

      // Each candidate is compared by its Constructor.toString text, such as "public
      // Foo(java.lang.String)", so a match needs the recorded signature in exactly that form.
      for (Iterator iterator = constructorsForAutowiring.iterator(); iterator.hasNext();) {
        String ctorSig = iterator.next().toString();
        if (ctorSig.equals(usedConstructorSignature)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  private static boolean equalConstructorArgumentValues(ConstructorArgumentValues cas1, ConstructorArgumentValues cas2,
                                                        JrDefaultListableBeanFactory beanFactory) {
    // Identity is always equal
    if (cas1 == cas2) {
      return true;
    }

    // Not equal if only one of them is null
    if (cas1 == null || cas2 == null) {
      return false;
    }

    List generic1 = cas1.getGenericArgumentValues();
    List generic2 = cas2.getGenericArgumentValues();
    // Generic arguments carry no index, so they are compared pairwise in list order; the same
    // values in another order count as different.
    if (generic1.size() != generic2.size()) {
      return false;
    } else {
      for (Iterator iter1 = generic1.iterator(), iter2 = generic2.iterator(); iter1.hasNext() && iter2.hasNext();) {
        ValueHolder holder1 = (ValueHolder) iter1.next();
        ValueHolder holder2 = (ValueHolder) iter2.next();

        if (!equalValueHolders(holder1, holder2, beanFactory)) {
          return false;
        }
      }
    }

    Map indexed1 = cas1.getIndexedArgumentValues();
    Map indexed2 = cas2.getIndexedArgumentValues();
    // Equal sizes plus every key of the first map having an equal holder in the second imply the
    // same key set. A key missing from indexed2 yields a null holder and so inequality.
    if (indexed1.size() != indexed2.size()) {
      return false;
    } else {
      for (Iterator it = indexed1.entrySet().iterator(); it.hasNext();) {
        Map.Entry entry = (Map.Entry) it.next();
        Integer key = (Integer) entry.getKey();
        ValueHolder holder1 = (ValueHolder) entry.getValue();
        ValueHolder holder2 = (ValueHolder) indexed2.get(key);
        if (!equalValueHolders(holder1, holder2, beanFactory)) {
          return false;
        }
      }
    }

    return true;
  }

  private static boolean equalValueHolders(ValueHolder holder1, ValueHolder holder2, JrDefaultListableBeanFactory beanFactory) {
    // Identity is always equal
    if (holder1 == holder2) {
      return true;
    }

    // Not equal if only one of them is null
    if (holder1 == null || holder2 == null) {
      return false;
    }

    Object value1 = holder1.getValue();
    Object value2 = holder2.getValue();

    // The placeholder-aware check applies only when both values are TypedStringValue. Even when it
    // passes, control still falls through to the checks below.
    if (value1 instanceof TypedStringValue && value2 instanceof TypedStringValue) {
      TypedStringValue stringValue1 = (TypedStringValue) value1;
      TypedStringValue stringValue2 = (TypedStringValue) value2;

      if (!equalTypedStringValues(stringValue1, stringValue2, beanFactory)) {
        return false;
      }
    }

    // Bean holders that JrBeanReloader considers equal return true at once, skipping the declared
    // type comparison.
    if (JrBeanReloader.equalBeanHolders(value1, value2)) {
      return true;
    } else if (!ObjectUtils.nullSafeEquals(value1, value2)) {
      return false;
    }

    // With equal values, the declared type attribute decides; two null types count as equal.
    return ObjectUtils.nullSafeEquals(holder1.getType(), holder2.getType());
  }

  private static boolean equalTypedStringValues(TypedStringValue stringValue1, TypedStringValue stringValue2, JrDefaultListableBeanFactory beanFactory) {

    // differing values only need to be resolved when one of them may be dynamic
    if (!ObjectUtils.nullSafeEquals(stringValue1.getValue(), stringValue2.getValue())) {
      // A null value or any '$' marks a value as possibly dynamic. For example, "a" vs "b" returns
      // false at once, while "${port}" vs "8080" is resolved first.
      if (stringValue1.getValue() != null && stringValue2.getValue() != null &&
          stringValue1.getValue().indexOf('$') == -1 && stringValue2.getValue().indexOf('$') == -1) {
        return false;
      }
      // Resolution goes through the bean factory, so the outcome depends on its placeholder setup
      // at the time of the reload.
      String resolved1 = beanFactory.resolveEmbeddedValue(stringValue1.getValue());
      String resolved2 = beanFactory.resolveEmbeddedValue(stringValue2.getValue());

      LOG.trace("detected changed constructor argument");
      LOG.trace("raw values: '{}', '{}'", stringValue1.getValue(), stringValue2.getValue());
      LOG.trace("resolved values: '{}', '{}'", resolved1, resolved2);

      if (!ObjectUtils.nullSafeEquals(resolved1, resolved2)) {
        return false;
      }
    }

    // Target types are compared even when the values match. For example, the same "5" typed as
    // Integer in one definition and as Long in the other counts as different.
    Class targetType1 = getTargetType(stringValue1);
    Class targetType2 = getTargetType(stringValue2);

    return ObjectUtils.nullSafeEquals(targetType1, targetType2);
  }

  private static Class getTargetType(TypedStringValue typedStringValue) {
    // Only a resolved target class counts; definitions without one both map to null and so compare
    // equal here.
    if (typedStringValue.hasTargetType()) {
      return typedStringValue.getTargetType();
    }
    return null;
  }

  private static boolean shouldTryToCompareConstructors(BeanDefinition def, BeanDefinition oldDef) {
    // These conditions guard the later steps: the casts to JrBeanDefinition and the Class.forName
    // on the bean class name.
    return HAS_AUTOWIRED_CLASS
        && (oldDef instanceof JrBeanDefinition)
        && (def instanceof JrBeanDefinition)
        && (def.getBeanClassName() != null);
  }

  private static List getConstructorsForAutowiring(String beanName, BeanDefinition def, JrDefaultListableBeanFactory beanFactory) {
    StopWatch sw = LOG.createStopWatch("BeanConstructorCompareUtil.getConstructorsWithAutowired");
    try {
      // initialize=false loads the class without running its static initializers.
      Class beanClass = Class.forName(def.getBeanClassName(), false, beanFactory.getBeanClassLoader());
      Constructor[] ctors = beanFactory.jrDetermineConstructorsFromBeanPostProcessors(beanClass, beanName);
      // null is acceptable
      if (ctors != null) {
        return Arrays.asList(ctors);
      }
    } catch (ClassNotFoundException e) {
      // Lookup failures are logged and turned into an empty list, which the caller treats as no
      // change.
      LOG.error("Failed to get constructors used for autowiring", e);
    } catch (BeansException e) {
      LOG.error("Failed to get constructors used for autowiring", e);
    } finally {
      // Stopped on every path, including both error paths.
      sw.stop();
    }
    return Collections.emptyList();
  }

}
