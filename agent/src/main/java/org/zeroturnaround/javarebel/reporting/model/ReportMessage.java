/*
 * Builds the key-value payload of a report message and formats UTC timestamps for it. Each
 * subclass supplies its values through loadValues, which runs on the first call to getProperties,
 * getIdentifyProperties or toString; the result is then cached for the life of the message.
 * ValueCollection is the builder the subclasses use: an insertion-ordered map plus a set of
 * track-only keys. getIdentifyProperties leaves the track-only keys out, while getProperties keeps
 * them. Subclasses often merge several collections, and a later collection overrides an earlier
 * one on a shared key.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;

public abstract class ReportMessage
{
  private final String name;
  private final MessageType type;
  /**
   * Null until the first property access. Concurrent first calls can each run loadValues, and the
   * last assignment is the one kept.
   */
  private volatile ValueCollection valueCollection;
  protected final SDKLicenseInfo info;
  protected final UserMetadata userMetadata;
  protected final JRebelMetadata jRebelMetadata;

  /**
   * info may be null, as CloudRemoteStatsMessage passes it. getId dereferences info, so that
   * subclass overrides getId.
   */
  protected ReportMessage(String name, MessageType type, SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata)
  {
    this.info = info;
    this.name = name;
    this.type = type;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
  }


  public UserMetadata getUserMetadata()
  {
    return userMetadata;
  }

  public JRebelMetadata getjRebelMetadata()
  {
    return jRebelMetadata;
  }

  public final String getName()
  {
    return name;
  }

  public final MessageType getType()
  {
    return type;
  }

  /**
   * The default id is the license GUID. RegisterMessage replaces it with the license e-mail, and
   * CloudRemoteStatsMessage with the guid from its JSON.
   */
  public String getId()
  {
    return info.getGuid();
  }

  /**
   * Only getLoadedValues calls this, and only while the cache is null. Its values map and
   * track-only set are read directly afterwards.
   */
  protected abstract ValueCollection loadValues();

  public SDKLicenseInfo getLicenseInfo()
  {
    return info;
  }

  private ValueCollection getLoadedValues()
  {
    // by no means fully threadsafe, but should be almost
    if (valueCollection == null)
    {
      valueCollection = loadValues();
    }
    return valueCollection;
  }

  /**
   * A read-only view over the cached map, in insertion order. Track-only keys are included.
   */
  public final Map<String, Object> getProperties()
  {
    return Collections.unmodifiableMap(getLoadedValues().values);
  }

  /**
   * Works on a copy so that removing keys leaves the cached map intact. For example,
   * ReloadMessage's reload.is-first appears in getProperties but not here.
   */
  public final Map<String, Object> getIdentifyProperties()
  {
    ValueCollection values = getLoadedValues();
    Map<String, Object> properties = new LinkedHashMap<>();
    properties.putAll(values.values);
    properties.keySet().removeAll(values.trackOnlyProps);
    return Collections.unmodifiableMap(properties);
  }

  public String getTimestamp()
  {
    return getTimestampFor(new Date());
  }

  /**
   * The input is parsed with the given pattern in UTC unless the pattern carries its own zone,
   * then reformatted by getTimestampFor. A date-only pattern therefore yields midnight UTC. A
   * parse failure becomes an unchecked exception naming the input and the pattern. An invalid
   * pattern throws from the constructor and is not caught.
   */
  public String getUTCTimestampFor(String date, String dateFormat)
  {
    try
    {
      // A new formatter is built on each call because SimpleDateFormat instances keep mutable
      // state and cannot be shared between threads.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      return getTimestampFor(simpleDateFormat.parse(date));
    }
    catch (ParseException e)
    {
      throw new RuntimeException(date + " does not conform to the given date format '" + dateFormat + "'", e);
    }
  }


  /**
   * Calling this forces loadValues if the values have not been loaded yet.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(getName());
    sb.append(" ").append(getType()).append("\n");
    Map<String, Object> p = getProperties();
    for (Map.Entry<String, Object> pair : p.entrySet())
      sb.append(" ").append(pair.getKey()).append("=").append(pair.getValue()).append("\n");
    return sb.toString();
  }

  public boolean isEval() {
    return info.getLicenseType() == 129;
  }

  public static boolean isBlank(String str)
  {
    // Whitespace-only strings count as blank.
    return str == null || str.trim().length() == 0;
  }

  public static boolean isBlank(List<?> list)
  {
    return list == null || list.isEmpty();
  }

  /**
   * Output has millisecond precision. The trailing Z is a literal, which is correct only because
   * the formatter's zone is set to UTC.
   */
  private static String getTimestampFor(Date date)
  {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
    df.setTimeZone(tz);
    return df.format(date);
  }

  /**
   * Collects the key-value pairs for Mixpanel messages, especially useful
   * for {@link StatisticsMessage}s where there's usually more than one
   * input source.
   */
  public static class ValueCollection
  {
    /**
     * The LinkedHashMap keeps add order for output. Re-adding a key replaces its value but keeps
     * its first position.
     */
    private final Map<String, Object> values;
    /**
     * add never removes a key from this set, so a key marked track-only stays excluded from
     * identify properties even if it is later re-added with add.
     */
    private final Set<String> trackOnlyProps;

    public ValueCollection()
    {
      this.values = new LinkedHashMap<>();
      this.trackOnlyProps = new HashSet<>();
    }

    public ValueCollection add(String key, Object value)
    {
      values.put(key, value);
      return this;
    }

    public ValueCollection addTrackOnly(String key, Object value)
    {
      add(key, value);
      trackOnlyProps.add(key);
      return this;
    }

    /**
     * Values from later arguments win on duplicate keys, and the track-only sets are unioned. For
     * example, merging {x=1} then {x=2} gives x=2 at x's first position.
     */
    public static ValueCollection merge(ValueCollection... collections)
    {
      ValueCollection result = new ValueCollection();
      for (ValueCollection collection : collections)
      {
        result.values.putAll(collection.values);
        result.trackOnlyProps.addAll(collection.trackOnlyProps);
      }
      return result;
    }
  }

  /**
   * native-agent is true whenever rebel.native.image is set, whatever its value.
   */
  public static ValueCollection systemPropertyValues()
  {
    return new ValueCollection()
      .add("jvm-version", System.getProperty("java.version"))
      .add("jvm-generation", StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")))
      .add("jvm-vendor", System.getProperty("java.vendor"))
      .add("os-name", System.getProperty("os.name"))
      .add("os.arch", System.getProperty("os.arch"))
      .add("native-agent", System.getProperty("rebel.native.image") != null);
  }
}
