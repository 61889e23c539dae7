package org.zeroturnaround.javarebel.reloadinfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Compares class structures by reflection. A reloaded class keeps its Class object, so the structure
 * last seen for each class is remembered (weakly) and a class never seen before counts as changed.
 */
class ClassStructureSnapshots implements ReloadInfoIntegration {

  private final Map<Class<?>, String> hierarchies = new WeakHashMap<Class<?>, String>();
  private final Map<Class<?>, String> fields = new WeakHashMap<Class<?>, String>();

  public boolean isClassHierarchyOrAnnotationsChanged(Class<?> current, Class<?> old) {
    return changed(hierarchies, current, old, hierarchyOf(current), old != null && old != current ? hierarchyOf(old) : null);
  }

  public boolean isClassFieldsOrAnnotationsChanged(Class<?> current, Class<?> old) {
    return changed(fields, current, old, fieldsOf(current), old != null && old != current ? fieldsOf(old) : null);
  }

  /**
   * @param oldNow the structure of <code>old</code> when it is another Class object than <code>current</code>
   */
  private synchronized boolean changed(Map<Class<?>, String> seen, Class<?> current, Class<?> old, String now, String oldNow) {
    String before = oldNow != null ? oldNow : seen.get(old);
    seen.put(current, now);
    return before == null || !before.equals(now);
  }

  private static String hierarchyOf(Class<?> c) {
    StringBuilder sb = new StringBuilder();
    sb.append(Arrays.toString(c.getAnnotations()));
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      sb.append('|').append(k.getName()).append(Arrays.toString(k.getInterfaces()));
    }
    return sb.toString();
  }

  private static String fieldsOf(Class<?> c) {
    Field[] fs = c.getDeclaredFields();
    String[] parts = new String[fs.length];
    for (int i = 0; i < fs.length; i++) {
      Field f = fs[i];
      parts[i] = f.getModifiers() + " " + f.getGenericType() + " " + f.getName() + Arrays.toString(f.getAnnotations());
    }
    Arrays.sort(parts);
    return Arrays.toString(parts);
  }
}
