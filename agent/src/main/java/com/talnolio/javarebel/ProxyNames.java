package com.talnolio.javarebel;

/**
 * Descriptors of the generated counterparts of a method.
 */
final class ProxyNames {

  private ProxyNames() {
  }

  /**
   * The descriptor with the receiver class prepended as first parameter, as the accessor's
   * methods take it: "a/B" with "(I)V" gives "(La/B;I)V".
   */
  static String withReceiver(String className, String desc) {
    return "(L" + className + ";" + desc.substring(1);
  }

  /**
   * The descriptor with one more parameter of the given type at the end: "(I)V" gives
   * "(ILa/Marker;)V".
   */
  static String withExtraArgument(JavaType type, String desc) {
    int end = desc.indexOf(')');
    return desc.substring(0, end) + type.getDescriptor() + desc.substring(end);
  }
}
