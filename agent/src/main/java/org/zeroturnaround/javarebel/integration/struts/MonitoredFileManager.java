/*
 * Holds MonitoredFile entries keyed by URL and reports whether any of them changed since the last
 * time it was asked.
 */
package org.zeroturnaround.javarebel.integration.struts;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.URLResource;

public class MonitoredFileManager {
  private Map monitoredXmls = Collections.synchronizedMap(new HashMap());

  public void add(URL url) {
    // A URL that is already present is ignored, so registering it again keeps the original
    // baseline.
    if(!monitoredXmls.containsKey(url)) {
      LoggerFactory.getInstance().productPrefix("Struts1").log("Monitoring " + url);
      MonitoredFile file = new MonitoredFile(new URLResource(url));
      monitoredXmls.put(url, file);
    }
  }

  public void clear() {
    this.monitoredXmls = Collections.synchronizedMap(new HashMap());
  }

  public boolean hasChanged() {
    boolean hasChanged = false;
    // The loop runs over a copied array of the values, so an add or clear during the loop does not
    // affect it. The || stops asking files once one reports a change, which leaves the baselines
    // of the remaining files unchanged.
    Collection monitoredFiles = Arrays.asList(monitoredXmls.values().toArray());
    for (Iterator it = monitoredFiles.iterator(); it.hasNext();) {
      MonitoredFile file = (MonitoredFile) it.next();
      hasChanged = hasChanged || file.hasChanged();
    }
    return hasChanged;
  }
}
