package com.talnolio.javarebel;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ASN.1 SET: an unordered collection, sorted by encoding for DER.
 */
public abstract class AsnCollection extends Asn1Primitive {

  private Vector set = new Vector();

  public Enumeration getObjects() {
    return set.elements();
  }

  public int size() {
    return set.size();
  }

  protected void addObject(ComparableValue obj) {
    set.addElement(obj);
  }

  /**
   * DER orders SET elements by their encodings, compared as unsigned bytes.
   */
  protected void sort() {
    int n = set.size();
    byte[][] enc = new byte[n][];
    try {
      for (int i = 0; i < n; i++) {
        enc[i] = ((ComparableValue) set.elementAt(i)).toAsn1().getEncoded();
      }
    } catch (IOException e) {
      throw new IllegalStateException(e.getMessage());
    }
    for (int i = 1; i < n; i++) {
      for (int j = i; j > 0 && compare(enc[j - 1], enc[j]) > 0; j--) {
        byte[] t = enc[j]; enc[j] = enc[j - 1]; enc[j - 1] = t;
        Object o = set.elementAt(j);
        set.setElementAt(set.elementAt(j - 1), j);
        set.setElementAt(o, j - 1);
      }
    }
  }

  private static int compare(byte[] a, byte[] b) {
    for (int i = 0; i < a.length && i < b.length; i++) {
      int d = (a[i] & 0xFF) - (b[i] & 0xFF);
      if (d != 0) {
        return d;
      }
    }
    return a.length - b.length;
  }

  public int hashCode() {
    int h = size();
    for (Enumeration e = getObjects(); e.hasMoreElements();) {
      h += e.nextElement().hashCode();
    }
    return h;
  }

  boolean valueEquals(AsnPrimitive obj) {
    if (!(obj instanceof AsnCollection) || ((AsnCollection) obj).size() != size()) {
      return false;
    }
    for (Enumeration e = getObjects(); e.hasMoreElements();) {
      if (!((AsnCollection) obj).set.contains(e.nextElement())) {
        return false;
      }
    }
    return true;
  }
}
