/*
 * Wraps a JSON metrics object that is already prepared, sending its entries unchanged as
 * properties with no license info attached. The message id comes from the object's guid field,
 * which the constructor requires.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/**
 * This is the special case Stats message, where the metrics are used as-is without any manipulation.
 */
public class CloudRemoteStatsMessage extends ReportMessage
{
  private final JSONObject jsonMetrics;
  private final boolean isIdentifyOnly;
  private final String guid;

  public CloudRemoteStatsMessage(JSONObject jsonMetrics, boolean isIdentifyOnly, UserMetadata userMetadata, JRebelMetadata jRebelMetadata)
  {
    super("stats", MessageType.Stats, null, userMetadata, jRebelMetadata);
    Object guid = jsonMetrics.get("guid");
    // A missing guid, or a guid of any non-String type, is rejected before any field is set.
    if (!(guid instanceof String))
    {
      throw new IllegalArgumentException("guid must be present in jsonMetrics");
    }
    this.guid = (String)guid;
    // The object is kept by reference and read only at first property access, so changes made to
    // it before then are included.
    this.jsonMetrics = jsonMetrics;
    this.isIdentifyOnly = isIdentifyOnly;
  }

  @Override
  public String getId()
  {
    return guid;
  }

  @Override
  protected ValueCollection loadValues()
  {
    return toValueCollection(jsonMetrics);
  }

  @SuppressWarnings("unchecked")
  private ValueCollection toValueCollection(JSONObject map)
  {
    ValueCollection collection = new ValueCollection();
    // The unchecked cast is needed because json-simple's JSONObject is a raw HashMap. Entry order
    // follows that HashMap, not the order of the JSON source.
    for (Map.Entry<String, Object> e : (Set<Map.Entry<String, Object>>)map.entrySet())
    {
      collection.add(e.getKey(), e.getValue());
    }
    return collection;
  }

  /**
   * This flag is only stored and exposed here. Callers decide what it changes.
   */
  public boolean isIdentifyOnly()
  {
    return isIdentifyOnly;
  }

}
