package org.zeroturnaround.javarebel.integration.support;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;

/**
 * A javassist processor whose output is remembered. When the same class bytes are processed again
 * (for example by another loader of the same library) and the {@link CachingPolicy} gives the same
 * key, the earlier result is returned without running the patch again.
 * <p>
 * Subclasses whose result depends on the environment (which classes are visible, configuration
 * flags, constructor arguments) override {@link #getCachingPolicy(ClassPool, ClassLoader)} or
 * {@link #getCachingPolicy(ClassPool)} so that the key captures that dependency.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  private static final int MAX_ENTRIES = 256;

  private final Map cache = new LinkedHashMap(16, 0.75f, true) {
    protected boolean removeEldestEntry(Map.Entry eldest) {
      return size() > MAX_ENTRIES;
    }
  };

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
    ClassPool cp = createClassPool(cl);

    String key = null;
    try {
      CachingPolicy policy = getCachingPolicy(cp, cl);
      if (policy != null && policy.isCacheable()) {
        key = classname + '|' + digest(bytecode) + '|' + policy.getKey();
      }
    }
    catch (Throwable t) {
      if (t instanceof VirtualMachineError) {
        throw (VirtualMachineError) t;
      }
      key = null;
    }

    if (key != null) {
      byte[] cached;
      synchronized (cache) {
        cached = (byte[]) cache.get(key);
      }
      if (cached != null) {
        return cached.length == 0 ? bytecode : (byte[]) cached.clone();
      }
    }

    byte[] result;
    try {
      result = processClass(cp, cl, bytecode);
    }
    catch (Throwable t) {
      // Failures are not cached; another loader may see the classes the patch needs.
      return failed(classname, bytecode, t);
    }

    if (key != null && result != null) {
      // An empty array marks "left unchanged", so the caller again sees its own array.
      byte[] stored = result == bytecode ? new byte[0] : (byte[]) result.clone();
      synchronized (cache) {
        cache.put(key, stored);
      }
    }
    return result;
  }

  /**
   * Decides how the result for a class of the given loader is cached. Delegates to
   * {@link #getCachingPolicy(ClassPool)} by default.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return getCachingPolicy(cp);
  }

  /**
   * Decides how the result is cached. By default the result depends only on the input bytes.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp) {
    return CachingPolicy.ALWAYS;
  }

  private static String digest(byte[] bytes) throws Exception {
    byte[] d = MessageDigest.getInstance("SHA-1").digest(bytes);
    StringBuffer sb = new StringBuffer(d.length * 2);
    for (int i = 0; i < d.length; i++) {
      int b = d[i] & 0xff;
      if (b < 0x10) {
        sb.append('0');
      }
      sb.append(Integer.toHexString(b));
    }
    return sb.toString();
  }

  /**
   * Tells whether a processing result may be reused and under which extra key. Results are reused
   * only for identical input bytes with an equal key.
   */
  public static class CachingPolicy {

    /** The result is never cached. */
    public static final CachingPolicy NEVER = new CachingPolicy(null);

    static final CachingPolicy ALWAYS = new CachingPolicy("");

    private final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    /**
     * Caches under the given key; results produced under different keys are kept apart.
     */
    public static CachingPolicy withKey(String key) {
      return new CachingPolicy(key == null ? "null" : key);
    }

    /**
     * Caches under a key made of the given flags.
     */
    public static CachingPolicy keyOnFlags(boolean... flags) {
      StringBuffer sb = new StringBuffer(flags.length);
      for (int i = 0; i < flags.length; i++) {
        sb.append(flags[i] ? '1' : '0');
      }
      return new CachingPolicy(sb.toString());
    }

    /**
     * Caches under a key recording which of the named classes the pool can find.
     */
    public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
      boolean[] flags = new boolean[classNames.length];
      for (int i = 0; i < classNames.length; i++) {
        flags[i] = cp.find(classNames[i]) != null;
      }
      return keyOnFlags(flags);
    }

    boolean isCacheable() {
      return key != null;
    }

    String getKey() {
      return key;
    }

    public String toString() {
      return key == null ? "CachingPolicy[never]" : "CachingPolicy[" + key + "]";
    }
  }
}
