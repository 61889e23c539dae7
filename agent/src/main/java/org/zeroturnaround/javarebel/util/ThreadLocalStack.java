package org.zeroturnaround.javarebel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of its own for each thread.
 */
public class ThreadLocalStack<T> {

  private final ThreadLocal<List<T>> stack = new ThreadLocal<List<T>>() {
    protected List<T> initialValue() {
      return new ArrayList<T>();
    }
  };

  public void push(T value) {
    stack.get().add(value);
  }

  /**
   * @return the value on top, or null if the stack of this thread is empty
   */
  public T pop() {
    List<T> s = stack.get();
    return s.isEmpty() ? null : s.remove(s.size() - 1);
  }

  /**
   * @return the value on top without taking it, or null if the stack of this thread is empty
   */
  public T peek() {
    List<T> s = stack.get();
    return s.isEmpty() ? null : s.get(s.size() - 1);
  }
}
