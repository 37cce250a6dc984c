package com.ibm.evo.tasks;

import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.JSONSerializable;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A long-running action queued with TaskManager.addTask. The subclass's call does the work and
 * reports with update and setProgress, and calls checkCancelled between steps. The task is returned
 * to the client as JSON; its changes reach the client as RESOURCE events.
 */
public abstract class BaseTask extends JSONAble implements Callable<Object> {

  private static final long serialVersionUID = 1L;

  private static final AtomicLong NEXT_ID = new AtomicLong();

  public enum State {
    Queued, Running, Finished, Cancelled, Failed
  }

  @JSONSerializable
  private final long id = NEXT_ID.incrementAndGet();

  @JSONSerializable
  protected String name;

  @JSONSerializable
  private volatile State state = State.Queued;

  @JSONSerializable
  private volatile int progress = 0;

  @JSONSerializable
  private volatile String message;

  @JSONSerializable
  private volatile Object result;

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public State getState() {
    return state;
  }

  public int getProgress() {
    return progress;
  }

  public String getMessage() {
    return message;
  }

  /**
   * @return the value call returned, or the message of the exception it threw
   */
  public Object getResult() {
    return result;
  }

  /**
   * @exception TaskCancelledException if the task's thread has been interrupted (the task manager
   *              is shutting down)
   */
  protected void checkCancelled() throws TaskCancelledException {
    if (Thread.currentThread().isInterrupted()) {
      throw new TaskCancelledException("Task " + id + " (" + name + ") was cancelled");
    }
  }

  protected void update(String inMessage) {
    message = inMessage;
    TaskManager.changed(this);
  }

  protected void setProgress(int inProgress) {
    progress = inProgress;
    TaskManager.changed(this);
  }

  void finish(State inState, Object inResult) {
    state = inState;
    result = inResult;
    if (inState == State.Finished) {
      progress = 100;
    }
    TaskManager.changed(this);
  }

  void begin() {
    state = State.Running;
    TaskManager.changed(this);
  }
}
