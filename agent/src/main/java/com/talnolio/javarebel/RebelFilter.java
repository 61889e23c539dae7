package com.talnolio.javarebel;

/**
 * Filter deciding whether a class and member combination should be processed.
 */
public interface RebelFilter {
  /**
   * Determines whether the given class and member should be processed.
   * 
   * @param info class info
   * @param member member info
   * @param reference reference info
   * @param hint hint value
   * @param early early flag
   * 
   * @return true if the particular combination of class and member should be processed, false
   *         otherwise.
   */
  public boolean accept(ClassInfo info, MemberInfo member, ReferenceInfo reference, int hint,
      boolean early);
}
