package com.talnolio.javarebel;

import java.util.LinkedList;

/**
 * A bounded FIFO queue between threads: put waits up to a timeout for room and drops the item when
 * the queue stays full; take waits for an item.
 */
class MessageQueue {

  private static final int CAPACITY = 10000;

  private final LinkedList items = new LinkedList();

  /**
   * @return false when the item was dropped because the queue stayed full
   */
  synchronized boolean put(Object item, long timeoutMillis) throws InterruptedException {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (items.size() >= CAPACITY) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        return false;
      }
      wait(left);
    }
    items.addLast(item);
    notifyAll();
    return true;
  }

  synchronized Object take() throws InterruptedException {
    while (items.isEmpty()) {
      wait();
    }
    Object item = items.removeFirst();
    notifyAll();
    return item;
  }
}
