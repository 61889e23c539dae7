/*
 * Hashable key for a method, built from ConstantPool ids for the name, each parameter descriptor
 * and the return descriptor. The constructor accepts a full descriptor starting with "(", which it
 * splits into parameter and return ids, or a bare type, which leaves paramRefs null.
 * getFullDescriptor rebuilds the text from those ids, and equals and hashCode compare only the
 * ids.
 */
package com.talnolio.javarebel;

import java.util.Arrays;

class MethodDescriptorKey {

  public final Integer nameRef;
  public Integer[] paramRefs;
  public final Integer returnRef;

  public MethodDescriptorKey(String v, String returnType) {
    this.nameRef = ConstantPool.getId(v);
    // For example, "(ILjava/lang/String;)V" stores ids for "I" and "Ljava/lang/String;" as
    // parameters and "V" as the return, while "I" alone stores only a return id.
    if (returnType.charAt(0) == '(') {
      this.returnRef = ConstantPool.getId(JavaType.getReturnType(returnType).getDescriptor());
      JavaType[] paramTypes = JavaType.getArgumentTypes(returnType);
      this.paramRefs = new Integer[paramTypes.length];
      for (int i = 0; i < paramTypes.length; i++) {
        this.paramRefs[i] = ConstantPool.getId(paramTypes[i].getDescriptor());
      }
    }
    else {
      this.returnRef = ConstantPool.getId(returnType);
    }
  }

  public String getFullDescriptor() {
    return new StringBuffer().append(getName()).append(getParamsAndReturn()).toString();
  }

  public String getName() {
    return ConstantPool.getString(this.nameRef);
  }

  public String getParamsAndReturn() {
    // A null paramRefs, from the bare-type form, prints only the type, while an empty array prints
    // "()" before it.
    if (this.paramRefs != null) {
      return "(" + concatStrings(ConstantPool.getStrings(this.paramRefs)) + ')' + ConstantPool.getString(this.returnRef);
    }
    return ConstantPool.getString(this.returnRef);
  }

  private static String concatStrings(String[] values) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < values.length; i++) {
      buf.append(values[i]);
    }
    return buf.toString();
  }

  public int hashCode() {
    int prime = 31;
    int result = 1;
    result = 31 * result + (this.nameRef == null ? 0 : this.nameRef.hashCode());
    result = 31 * result + hashArray(this.paramRefs);
    result = 31 * result + (this.returnRef == null ? 0 : this.returnRef.hashCode());
    return result;
  }

  private static int hashArray(Object[] a) {
    int prime = 31;
    if (a == null) return 0;
    int result = 1;
    for (int i = 0; i < a.length; i++) {
      result = result * prime + (a[i] == null ? 0 : a[i].hashCode());
    }
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    MethodDescriptorKey other = (MethodDescriptorKey)obj;
    if (this.nameRef == null) {
      if (other.nameRef != null) return false;
    }
    else if (!this.nameRef.equals(other.nameRef)) return false;
    if (!Arrays.equals(this.paramRefs, other.paramRefs)) return false;
    if (this.returnRef == null) {
      if (other.returnRef != null) return false;
    }
    else if (!this.returnRef.equals(other.returnRef)) return false;
    return true;
  }
}
