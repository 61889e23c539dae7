package com.talnolio.javarebel;

class TaskRunner implements Callback {
  private final ResourceHandle target;

  TaskRunner(ResourceHandle target) {
    this.target = target;
  }

  @Override
  public void execute() {
    // Executing only releases the held handle.
    target.release();
  }
};
