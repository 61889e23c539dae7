/*
 * Matches relative paths against include and exclude glob lists, translating each glob once into a
 * java.util.regex Pattern. Patterns keeps both forms: the raw strings for equality, hashing and
 * printing, and the compiled ones for matching. FileSetScanner feeds it paths joined with '/'.
 * Null lists count as empty, so a FileSet without includes matches every path that no exclude
 * matches.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Include and exclude patterns over '/'-separated relative paths, Ant style: <code>*</code> and
 * <code>?</code> stay inside one directory, <code>**</code> spans directories.
 */
public class FileSet {

  protected final Patterns patterns;

  public FileSet(String[] includes, String[] excludes) {
    this.patterns = new Patterns(includes, excludes);
  }

  public String toString() {
    return "[includes=" + Arrays.asList(patterns.includes) + ", excludes=" + Arrays.asList(patterns.excludes) + "]";
  }

  public int hashCode() {
    // Hashes the raw strings to agree with equals, which compares the arrays element by element in
    // order; the same globs in another order give an unequal FileSet.
    return 31 * Arrays.hashCode(patterns.includes) + Arrays.hashCode(patterns.excludes);
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof FileSet)) return false;
    FileSet other = (FileSet) obj;
    return Arrays.equals(patterns.includes, other.patterns.includes)
        && Arrays.equals(patterns.excludes, other.patterns.excludes);
  }

  static class Patterns {
    final String[] includes;
    final String[] excludes;
    private final Pattern[] includeRegexps;
    private final Pattern[] excludeRegexps;

    Patterns(String[] includes, String[] excludes) {
      this.includes = includes == null ? new String[0] : includes;
      this.excludes = excludes == null ? new String[0] : excludes;
      this.includeRegexps = compile(this.includes);
      this.excludeRegexps = compile(this.excludes);
    }

    /**
     * A path matches when some include matches (or there are no includes) and no exclude matches.
     */
    boolean matches(String path) {
      boolean included = includeRegexps.length == 0 || matchesAny(includeRegexps, path);
      return included && !matchesAny(excludeRegexps, path);
    }

    private static boolean matchesAny(Pattern[] regexps, String path) {
      for (int i = 0; i < regexps.length; i++) {
        if (regexps[i].matcher(path).matches()) return true;
      }
      return false;
    }

    private static Pattern[] compile(String[] globs) {
      Pattern[] result = new Pattern[globs.length];
      for (int i = 0; i < globs.length; i++) {
        // Backslashes become '/' so Windows-style globs fit the '/'-joined paths. Matching uses
        // matches(), so the whole path must match, not just a part of it.
        result[i] = Pattern.compile(toRegexp(globs[i].replace('\\', '/')));
      }
      return result;
    }

    private static String toRegexp(String glob) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < glob.length(); i++) {
        char c = glob.charAt(i);
        if (c == '*' && glob.startsWith("**/", i)) {
          sb.append("(?:.*/)?");
          i += 2;
        } else if (c == '*' && glob.startsWith("**", i)) {
          sb.append(".*");
          i++;
        } else if (c == '*') {
          sb.append("[^/]*");
        } else if (c == '?') {
          sb.append("[^/]");
        } else {
          // Every other character is quoted alone, so a '.' or '$' in a file name matches only
          // itself.
          sb.append(Pattern.quote(String.valueOf(c)));
        }
      }
      return sb.toString();
    }
  }
}
