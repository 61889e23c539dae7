/*
 * Reacts to class reload events by discarding per-class caches so they are rebuilt from the new
 * class: the java.beans Introspector entry, a static $callSiteArray field when the class declares
 * one, and, for enums, the constant caches kept inside java.lang.Class. The steps run in sequence
 * and each swallows its own reflection failures, so a missing field or denied access skips only
 * that step.
 */
package org.zeroturnaround.javarebel.integration;

import java.beans.Introspector;
import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.ClassEventListener;

public class IntegrationClassEventListener implements ClassEventListener {

  static Class javaLangClass;

  public void onClassEvent(int eventType, Class klass) {
    if (eventType == 0) {
      // nothing to reset for event type 0
      return;
    }

    // Flush Introspector cache
    Introspector.flushFromCaches(klass);
    
    // Reset Groovy call site array
    try {
      // getDeclaredField sees only fields declared by klass itself, not inherited ones; passing a
      // null target to set addresses a static field.
      Field callSiteArray = klass.getDeclaredField("$callSiteArray");
      callSiteArray.setAccessible(true);
      callSiteArray.set(null, null);
    } catch (NoSuchFieldException e) {
      // Class not Groovy compiled
    } catch (IllegalAccessException e) {
      // ignore
    } catch (SecurityException e) {
      // ignore
    }
    
    // Reset enum cache (0x4000 is the enum modifier flag)
    if ((klass.getModifiers() & 0x4000) != 0) {
      try {
        // java.lang.Class is looked up on first use and cached in javaLangClass; both fields are
        // instance fields of Class, so klass itself is the target of each set.
        Field enumConstantDirectory = (javaLangClass != null ? javaLangClass : (javaLangClass = classForName("java.lang.Class"))) .getDeclaredField("enumConstantDirectory");
        enumConstantDirectory.setAccessible(true);
        enumConstantDirectory.set(klass, null);
        
        Field enumConstants = (javaLangClass != null ? javaLangClass : (javaLangClass = classForName("java.lang.Class"))).getDeclaredField("enumConstants");
        enumConstants.setAccessible(true);
        enumConstants.set(klass, null);
      } catch (NoSuchFieldException e) {
        // ignore
      } catch (IllegalAccessException e) {
        // ignore
      } catch (SecurityException e) {
        // ignore
      }
    }
    
  }

  public int priority() {
    return 1001000;
  }

  static Class classForName(String name){
		try{
			return Class.forName(name);
		} catch (ClassNotFoundException e){	
			NoClassDefFoundError error = new NoClassDefFoundError();
			error.initCause(e);
			throw error;
		}
	}
  
}
