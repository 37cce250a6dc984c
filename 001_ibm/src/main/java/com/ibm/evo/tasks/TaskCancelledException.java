package com.ibm.evo.tasks;

/**
 * Thrown by BaseTask.checkCancelled once the task has been cancelled.
 */
public class TaskCancelledException extends Exception {

  private static final long serialVersionUID = 1L;

  public TaskCancelledException(String message) {
    super(message);
  }
}
