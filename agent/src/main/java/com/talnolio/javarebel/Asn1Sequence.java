package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.Vector;

/**
 * ASN.1 SEQUENCE: values in the order given.
 */
public abstract class Asn1Sequence extends Asn1Primitive {

  private final Vector seq = new Vector();

  public Enumeration getObjects() {
    return seq.elements();
  }

  public ComparableValue get(int index) {
    return (ComparableValue) seq.elementAt(index);
  }

  public int size() {
    return seq.size();
  }

  protected void addObject(ComparableValue obj) {
    seq.addElement(obj);
  }

  public int hashCode() {
    int h = size();
    for (Enumeration e = getObjects(); e.hasMoreElements();) {
      h = h * 17 + e.nextElement().hashCode();
    }
    return h;
  }

  boolean valueEquals(AsnPrimitive obj) {
    if (!(obj instanceof Asn1Sequence)) {
      return false;
    }
    Asn1Sequence other = (Asn1Sequence) obj;
    if (size() != other.size()) {
      return false;
    }
    for (int i = 0; i < size(); i++) {
      if (!get(i).toAsn1().equals(other.get(i).toAsn1())) {
        return false;
      }
    }
    return true;
  }
}
