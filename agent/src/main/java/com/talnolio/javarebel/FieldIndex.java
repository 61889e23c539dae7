/*
 * Keeps a map of fields and a map of accessors, and builds a name index from the fields map in its
 * iteration order so that getField can look a field up by its simple name.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class FieldIndex {
  private Map fields;
  private Map accessors;
  private Map fieldsByName;

  public FieldIndex(Map fields, Map accessors) {
    this.fields = fields;
    this.accessors = accessors;
    
    this.fieldsByName = new LinkedHashMap();
    // Fields from different classes can share a name, so one entry per name has to be chosen.
    for (Iterator it = fields.values().iterator(); it.hasNext(); ) {
      Field field = (Field)it.next();
      Field prevfield = (Field)fieldsByName.get(field.getName());
      // A later field replaces an earlier one only when the earlier type is assignable from the
      // later one: an Object field x is replaced by a String field x, but not the reverse.
      if (prevfield == null || prevfield.getType().isAssignableFrom(field.getType())) {
        fieldsByName.put(field.getName(), field);
      }
    }
  }

  public Field[] getFields() {
    return (Field[])fields.values().toArray(new Field[fields.values().size()]);
  }

  public Map getAccessors() {
    return accessors;
  }
  
  public Field getField(String name) {
    return (Field)fieldsByName.get(name);
  }
}
