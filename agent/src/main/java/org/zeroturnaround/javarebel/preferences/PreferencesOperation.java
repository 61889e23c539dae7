package org.zeroturnaround.javarebel.preferences;

import java.util.Map;

/**
 * Work done on the stored key/value map while the store is locked; changes to the map are written back.
 */
public interface PreferencesOperation {

  void execute(Map<String, byte[]> data);
}
