package com.ibm.evo.app;

/**
 * The application manager of the process. The application sets the behavior that does the work
 * (setBehavior) before startup; until then the state is Starting and startup and shutdown do nothing.
 */
public final class TheApplicationManager implements IApplicationManager {

  private static final TheApplicationManager THE_MANAGER = new TheApplicationManager();

  private volatile IApplicationManager behavior = null;

  private TheApplicationManager() {
  }

  public static TheApplicationManager getTheManager() {
    return THE_MANAGER;
  }

  public void setBehavior(IApplicationManager inBehavior) {
    behavior = inBehavior;
  }

  @Override
  public void startup() {
    IApplicationManager b = behavior;
    if (b != null) {
      b.startup();
    }
  }

  @Override
  public void shutdown() {
    IApplicationManager b = behavior;
    if (b != null) {
      b.shutdown();
    }
  }

  @Override
  public void waitUntilStarted() throws InterruptedException {
    IApplicationManager b = behavior;
    if (b != null) {
      b.waitUntilStarted();
    }
  }

  @Override
  public ApplicationState getState() {
    IApplicationManager b = behavior;
    return b != null ? b.getState() : ApplicationState.Starting;
  }

  /**
   * @return true once a shutdown has begun
   */
  public boolean isShuttingDown() {
    ApplicationState state = getState();
    return state == ApplicationState.Stopping || state == ApplicationState.Stopped;
  }
}
