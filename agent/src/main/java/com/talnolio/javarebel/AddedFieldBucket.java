package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * The bucket that an instrumented class keeps in __JR_STATIC_FIELDS__ (and its instances in
 * __JR_FIELDS__) for the values of fields that a later version adds. The code of a managed
 * version reads and writes such a field through get and put, with the instance, or the class for
 * a static field.
 */
public class AddedFieldBucket {

  private final Map values = new HashMap();

  public static Object get(Object owner, String name, String desc) {
    AddedFieldBucket bucket = bucket(owner);
    synchronized (bucket) {
      Object value = bucket.values.get(name + desc);
      return value != null || bucket.values.containsKey(name + desc) ? value : defaultValue(desc);
    }
  }

  public static void put(Object owner, Object value, String name, String desc) {
    AddedFieldBucket bucket = bucket(owner);
    synchronized (bucket) {
      bucket.values.put(name + desc, value);
    }
  }

  /**
   * A field never written reads as the default of its type.
   */
  private static Object defaultValue(String desc) {
    switch (desc.charAt(0)) {
      case 'Z': return Boolean.FALSE;
      case 'B': return new Byte((byte) 0);
      case 'C': return new Character((char) 0);
      case 'S': return new Short((short) 0);
      case 'I': return new Integer(0);
      case 'J': return new Long(0L);
      case 'F': return new Float(0f);
      case 'D': return new Double(0d);
      default: return null;
    }
  }

  private static AddedFieldBucket bucket(Object owner) {
    try {
      if (owner instanceof Class) {
        return (AddedFieldBucket) ((Class) owner).getField("__JR_STATIC_FIELDS__").get(null);
      }
      java.lang.reflect.Field f = owner.getClass().getField("__JR_FIELDS__");
      synchronized (owner) {
        AddedFieldBucket bucket = (AddedFieldBucket) f.get(owner);
        if (bucket == null) {
          bucket = new AddedFieldBucket();
          f.set(owner, bucket);
        }
        return bucket;
      }
    } catch (Exception e) {
      throw new IllegalStateException("No field bucket in " + owner.getClass().getName() + ": " + e);
    }
  }
}
