package com.ibm.ess.api.events;

import com.ibm.ess.api.config.ext.EssInfo;

/**
 * A change of the state of an asynchronous PPRC (Global Mirror) session (bulk entry 68). Its event
 * type is the async event type.
 */
public class AsyncPPRCStatusEvent extends Event {

  private static final long serialVersionUID = 1L;

  private final EssInfo masterEss;
  private final int sessionNumber;
  private final int sessionType;
  private final int asyncPprcState;
  private final int asyncPprcFatalReason;
  private final EssInfo subordinateEss;

  public AsyncPPRCStatusEvent(int asyncEventType, EssInfo masterEss, int sessionNumber, int sessionType,
      int asyncPprcState, int asyncPprcFatalReason, EssInfo subordinateEss) {
    super(asyncEventType, new byte[0]);
    this.masterEss = masterEss;
    this.sessionNumber = sessionNumber;
    this.sessionType = sessionType;
    this.asyncPprcState = asyncPprcState;
    this.asyncPprcFatalReason = asyncPprcFatalReason;
    this.subordinateEss = subordinateEss;
  }

  public EssInfo getMasterESS() {
    return masterEss;
  }

  public int getSessionNumber() {
    return sessionNumber;
  }

  public int getSessionType() {
    return sessionType;
  }

  public int getAsyncPprcState() {
    return asyncPprcState;
  }

  public int getAsyncPprcFatalReason() {
    return asyncPprcFatalReason;
  }

  /**
   * @return the subordinate box, or null if the event names none
   */
  public EssInfo getSubordinateEss() {
    return subordinateEss;
  }

  public String toString() {
    return "AsyncPPRCStatusEvent[type=" + getEventType() + ", session=" + sessionNumber + ", master=" + masterEss
        + ", state=" + asyncPprcState + "]";
  }
}
