/*
 * A value pairing a name with a descriptor, compared and hashed on both fields with null-tolerant
 * helpers.
 */
package com.talnolio.javarebel;

public class NameAndDescriptor implements Identifier {

  private String name;
  private String descriptor;

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public String toString() {
    StringBuffer b = new StringBuffer();
    // A null descriptor prints as null, for example foo:null.
    b.append(name).append(":").append(descriptor == null ? "null" : descriptor);
    return b.toString();
  }

  public int hashCode() {
    return NullSafe.hash(NullSafe.hash(17, name), descriptor);
  }

  public boolean equals(Object o) {
    if (o == null) return false;
    if (this == o) return true;
    // Requires the exact same runtime class, so a subclass instance never equals a base instance.
    if (getClass().equals(o.getClass())) {
      NameAndDescriptor u = (NameAndDescriptor)o;
      return NullSafe.equal(name, u.name) && NullSafe.equal(descriptor, u.descriptor);
    }
    return false;
  }

}
