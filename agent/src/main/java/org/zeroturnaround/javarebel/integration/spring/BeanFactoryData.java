/*
 * Holds per-factory state for component rescans: the recorded scanners, the scan-in-progress flag,
 * a synchronized map named monitoredXmls and the last scan time.
 */
package org.zeroturnaround.javarebel.integration.spring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BeanFactoryData
{
  private final List componentScanners = Collections.synchronizedList(new ArrayList());
  
  private final AtomicBoolean scanInProgress = new AtomicBoolean(false);
  
  private final Map monitoredXmls = Collections.synchronizedMap(new HashMap());
  
  /**
   * Milliseconds from System.currentTimeMillis; volatile so a time stamped by one thread is seen
   * by checkRescan running on another.
   */
  private volatile long lastComponentScan = 0;
    
  public List getComponentScanners()
  {
    return componentScanners;
  }
  
  public AtomicBoolean getScanInProgress()
  {
    return scanInProgress;
  }
  
  public Map getMonitoredXmls()
  {
    return monitoredXmls;
  }

  public long getLastComponentScan()
  {
    return lastComponentScan;
  }

  public void setLastComponentScan(long lastComponentScan)
  {
    this.lastComponentScan = lastComponentScan;
  }
  
}
