/*
 * Gathers the classes named in bean change events, registering itself as a listener when built.
 * next hands over the gathered set and starts a fresh one, so each class is returned once per
 * batch.
 */
package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.springframework.beans.BeanChangeEvent;
import org.springframework.beans.JrBeanEventListener;
import org.springframework.beans.JrBeanReloader;

/**
 * Hold all beans changes since last {@link Iterator#next()} call.
 */
public class BeanEventTracker implements Iterator, JrBeanEventListener {

  private Set/* <Class> */changedClasses = new HashSet();

  public BeanEventTracker() {
    JrBeanReloader.addSpringBeanEventListener(this);
  }

  public synchronized boolean hasNext() {
    return changedClasses.size() > 0;
  }

  public synchronized Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }

    // The old set is returned as is while a new one takes its place, so later events never touch
    // the caller's set.
    Set value = changedClasses;

    changedClasses = new HashSet();
    return value;
  }

  public synchronized void remove() {
    // Besides clearing, this unregisters the listener, so no further events are gathered.
    JrBeanReloader.removeSpringBeanEventListener(this);
    changedClasses.clear();
  }

  public synchronized void beansMayHaveChanged(BeanChangeEvent event) {
    changedClasses.addAll(event.classes);
  }

}
