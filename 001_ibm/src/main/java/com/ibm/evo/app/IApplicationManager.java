package com.ibm.evo.app;

/**
 * Starts and stops the application's services and tells their state.
 */
public interface IApplicationManager extends IService {

  enum ApplicationState {
    Starting, Started, Stopping, Stopped
  }

  /**
   * Blocks until the startup has completed (or a shutdown has begun).
   */
  void waitUntilStarted() throws InterruptedException;

  ApplicationState getState();
}
