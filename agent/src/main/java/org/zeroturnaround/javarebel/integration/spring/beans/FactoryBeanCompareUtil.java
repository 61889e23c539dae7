/*
 * Decides whether a reloaded bean definition equals the previous one, tolerating property values
 * that differ only because each side holds its own inner singleton definition with the same
 * content. isFactoryBeansEquals first calls migratePropertyValues. When the two property sets pass
 * isPropertyValuesEquivalent, that call copies the new definition's property values into the old
 * one, so the following equals call sees identical values. When the definitions still differ and
 * info logging is on, dump writes both definitions and the property diff to the log. The old
 * definition is modified in place.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.List;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Compares factory bean definitions, treating inner singleton bean
 * definitions with identical content as equivalent.
 */
public class FactoryBeanCompareUtil
{
  private static final Logger log = LoggerFactory.getLogger("Spring");

  /**
   * Compare two factory beans by migrating the some property 
   * values before comparing
   * 
   * @param def The actual new BeanDefinition definition.
   * @param oldDef The actual BeanDefinition definition.
   * @return <code>true</code> only if two factory bean definitions are equal,
   * <code>false</code> otherwise
   */
  public static boolean isFactoryBeansEquals(BeanDefinition def, BeanDefinition oldDef)
  {
    // Errors during migration are swallowed, so the comparison still falls back to a plain equals
    // on the untouched definitions.
    try {
      migratePropertyValues(def, oldDef);
    } catch (Throwable e) {
    }
    
    // Despite its name, diff is true when the definitions are equal.
    boolean diff = def.equals(oldDef);
    if (!diff && log.isInfoEnabled()) {
      try {
        dump(def, oldDef);
      } catch (Throwable e) {
      }
    }
    return diff;
  }
  
  /** 
   * Rewrite BeanDefinition.propertyValues from newDef to oldDef
   * if BeanDefinition.propertyValues contains not equal values why compared by equals method
   * but does not differs if compared by changesSince method
   */
  protected static void migratePropertyValues(BeanDefinition def, BeanDefinition oldDef)
  {
    // Property values flow from def into oldDef, so after a successful check oldDef holds def's
    // PropertyValue objects.
    MutablePropertyValues mvOld = oldDef.getPropertyValues(); 
    MutablePropertyValues mv = def.getPropertyValues();
    if (isPropertyValuesEquivalent(mvOld, mv)) {
      rewriteProprtyValues(mv, mvOld);
    }
  }

  private static boolean isPropertyValuesEquivalent(MutablePropertyValues mv1, MutablePropertyValues mv2)
  {
    // Different sizes mean a property was added or removed, which no inner-bean rule can excuse.
    if (mv1.size() != mv2.size()) {
      return false;
    }
    // changesSince returns the entries of mv2 whose value differs from mv1. Only those entries are
    // checked, and an empty result means the sets already match.
    PropertyValue[] changes = mv2.changesSince(mv1).getPropertyValues();
    for (int i = 0; i < changes.length; i++) {
      String name = changes[i].getName();
      Object value1 = mv1.getPropertyValue(name).getValue();
      Object value2 = mv2.getPropertyValue(name).getValue();
      // Each changed value must be an inner bean holder on both sides; for example, a changed
      // String or list value makes the sets non-equivalent at once.
      if (!(value1 instanceof BeanDefinitionHolder) || !(value2 instanceof BeanDefinitionHolder)) {
        return false;
      } else {
        BeanDefinition innerDef1 = ((BeanDefinitionHolder)value1).getBeanDefinition();
        BeanDefinition innerDef2 = ((BeanDefinitionHolder)value2).getBeanDefinition();
        // Inner definitions count as the same only if both are singletons with equal class name,
        // constructor arguments and property values. For example, two holders of a singleton X
        // with identical properties pass even though the holders themselves compared unequal.
        if (!innerDef2.isSingleton() ||
            !innerDef1.isSingleton() ||
            !innerDef2.getBeanClassName().equals(innerDef1.getBeanClassName()) ||
            !innerDef2.getConstructorArgumentValues().equals(innerDef1.getConstructorArgumentValues()) ||
            !innerDef2.getPropertyValues().equals(innerDef1.getPropertyValues()))
        {
          return false;
        } else {
          log.info("Special case, both '{}' properties are BeanDefinitonHolder which points to same singleton bean.", name);
          log.info("Definition {} and {} are considered equivalent.", innerDef1, innerDef2);
        }
      }
    }
    return true;
  }

  private static void rewriteProprtyValues(MutablePropertyValues origin, MutablePropertyValues target)
  {
    // Removal walks a snapshot array of target's values, so the target list is not being iterated
    // while it shrinks.
    PropertyValue[] pvsOld = target.getPropertyValues();
    for (int i = 0; i < pvsOld.length; i++) {
      target.removePropertyValue(pvsOld[i]);
    }
    // Re-adding in origin's order leaves target with exactly origin's entries.
    PropertyValue[] pvs = origin.getPropertyValues();
    for (int i = 0; i < pvs.length; i++) {
      target.addPropertyValue(pvs[i]);
    }
  }

  private static void dump(BeanDefinition def, BeanDefinition oldDef)
  {
    // The old definition is dumped first, then the new one. Each is shown as identity string,
    // generic constructor arguments, properties and attributes; indexed constructor arguments are
    // not listed.
    log.info("Old bean {} {}", MiscUtil.identityToString(oldDef), oldDef);
    ConstructorArgumentValues argumentValues = oldDef.getConstructorArgumentValues();
    List values = argumentValues.getGenericArgumentValues();
    for (int i = 0; i < values.size(); i++) {
      ConstructorArgumentValues.ValueHolder holder = (ConstructorArgumentValues.ValueHolder)values.get(i);
      log.info("Argument " + i + " {} = {}", holder.getName(), holder.getValue());
    }
    MutablePropertyValues mv = oldDef.getPropertyValues();
    values = mv.getPropertyValueList();
    for (int i = 0; i < values.size(); i++) {
      PropertyValue property = (PropertyValue)values.get(i);
      log.info("Property " + i + " {} = {}", property.getName(), property.getValue());
    }
    String[] attributeNames = oldDef.attributeNames();
    for (int i = 0; i < attributeNames.length; i++) {
      log.info("Attribute " + i + " {} = {}", attributeNames[i], oldDef.getAttribute( attributeNames[i] ) );
    }
    log.info("New bean {} {}", MiscUtil.identityToString(def), def);
    argumentValues = def.getConstructorArgumentValues();
    values = argumentValues.getGenericArgumentValues();
    for (int i = 0; i < values.size(); i++) {
      ConstructorArgumentValues.ValueHolder holder = (ConstructorArgumentValues.ValueHolder)values.get(i);
      log.info("Argument " + i + " {} = {}", holder.getName(), holder.getValue());
    }
    MutablePropertyValues mv2 = def.getPropertyValues();
    values = mv2.getPropertyValueList();
    for (int i = 0; i < values.size(); i++) {
      PropertyValue property = (PropertyValue)values.get(i);
      log.info("Property " + i + " {} = {}", property.getName(), property.getValue());
    }
    attributeNames = def.attributeNames();
    for (int i = 0; i < attributeNames.length; i++) {
      log.info("Attribute " + i + " {} = {}", attributeNames[i], def.getAttribute( attributeNames[i] ) );
    }
    // changesSince(mv2) lists the old definition's values that differ from the new definition's
    // values.
    if (!mv.equals(mv2)) {
      log.info("Diff of properties: {}", mv.changesSince(mv2));
    }
  }
}
