/*
 * Sends one startup event through the metrics class to a local collector stub and checks the
 * posted JSON body. The backend URL comes from a system property set first; preferences are a
 * plain map, statistics a proxy that answers zeros and empties, and the licence provider supplies
 * the guid reported as userId.
 */
package org.zeroturnaround.javarebel.reporting;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.SDKLicenseInfoImpl;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

import stubs.metrics.MetricsCollector;

public class MixpanelMetricsTest {

  @Test
  public void startupMessageReachesCollector() throws Exception {
    MetricsCollector collector = new MetricsCollector();
    // Points the backends at the stub; set before the backends below are created.
    System.setProperty(SegmentIOBackend.URL_PROPERTY, collector.getUrl());
    final Map<String, String> prefs = new HashMap<String, String>();
    // Map-backed preferences: string keys are kept, while byte values, run and setWritingEnabled
    // do nothing.
    Preferences preferences = new Preferences() {
      public String get(String key) { return prefs.get(key); }
      public String get(String key, String def) { return prefs.containsKey(key) ? prefs.get(key) : def; }
      public byte[] getBytes(String key) { return null; }
      public byte[] getBytes(String key, byte[] def) { return def; }
      public void run(PreferencesOperation operation) { }
      public void put(String key, String value) { prefs.put(key, value); }
      public void putBytes(String key, byte[] value) { }
      public void remove(String key) { prefs.remove(key); }
      public void setWritingEnabled(boolean enabled) { }
      public void clear() { prefs.clear(); }
    };
    // Answers by return type: 0 for long and int, an empty String[][], an empty list where an
    // ArrayList fits, null otherwise. For example, a method returning List gets EMPTY_LIST, one
    // returning Map gets null.
    MetricsStatistics stats = (MetricsStatistics) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { MetricsStatistics.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            Class t = m.getReturnType();
            if (t == long.class) return 0L;
            if (t == int.class) return 0;
            if (t == String[][].class) return new String[0][];
            return t.isAssignableFrom(ArrayList.class) ? Collections.EMPTY_LIST : null;
          }
        });
    final Licensing.SDKLicenseInfo info = new SDKLicenseInfoImpl.Builder().guid("guid-1").build();
    // Empty filter and callback lists, the same backend type given twice, and a licence provider
    // that always returns the guid-1 info.
    MixpanelMetrics metrics = new MixpanelMetrics(preferences,
        new UserMetadata("alice", "", null, null, null), new JRebelMetadata("core-1", "9.9", "info", "b1"),
        new MetricsExecutor(1, 100, 0), new ArrayList<MetricsFilter>(), new ArrayList<MessagingErrorCallback>(),
        new ArrayList<MessagingCallback>(), 0, new SDKLicenceInfoProvider() {
          public Licensing.SDKLicenseInfo getLicenceInfo() { return info; }
        }, new SegmentIOBackend(), new SegmentIOBackend(), stats);
    try {
      metrics.sendStartupMessage();
      // Waits up to 20 seconds for the first body the collector got (index 0); null means none
      // arrived in time.
      String body = collector.awaitBody(0, 20000);
      assertNotNull(body);
      assertTrue(body, body.contains("\"event\":\"startup\""));
      assertTrue(body, body.contains("\"userId\":\"guid-1\""));
      assertTrue(body, body.contains("\"startup.count-total\":\"1\""));
      assertTrue(body, body.contains("\"startup-mode\":\"standalone\""));
      assertTrue(body, body.contains("\"user-name\":\"alice\""));
    } finally {
      // In finally so the metrics and the stub are stopped even when an assertion fails.
      metrics.shutdown();
      collector.stop();
    }
  }
}
