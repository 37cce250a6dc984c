/*
 * Starts the application through the context listener and polls for events as a logged-in user. It
 * then runs a task and keeps polling until the task's Finished state arrives, and stops the
 * application in finally, checking afterwards that it reports Stopped.
 */
package com.ibm.svc.gui.servlets.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.evo.app.IApplicationManager.ApplicationState;
import com.ibm.evo.app.TheApplicationManager;
import com.ibm.evo.events.ClientConsumableEvent;
import com.ibm.evo.events.PollResponse;
import com.ibm.evo.events.PollingManager;
import com.ibm.evo.events.ResourceEvent;
import com.ibm.evo.json.helpers.BeanBag;
import com.ibm.evo.tasks.BaseTask;
import com.ibm.evo.tasks.TaskManager;
import com.ibm.evo.util.UserSession;
import com.ibm.svc.gui.util.UserAuthInfo;

import org.junit.jupiter.api.Test;

/** Application start and stop, with a task whose progress a client polls for. */
class ContextListenerTest {

  @Test
  void startedApplicationRunsTasksAndQueuesTheirEventsForPolls() throws Exception {
    ContextListener listener = new ContextListener();
    // No servlet context is passed to either callback, and the test expects start and stop to work
    // with null.
    listener.contextInitialized(null);
    try {
      assertEquals(ApplicationState.Started, TheApplicationManager.getTheManager().getState());
      UserAuthInfo user = new UserAuthInfo();
      user.setUsername("monitor");
      // Sets the session's user so that the polls below run as that user; the user is cleared
      // again after the task check.
      UserSession.getInstance().attr(UserSession.Key.UserAuth, user);

      // Polls from event id 0 without waiting; pid 42 is echoed back, and an ACTIVE_USERS event is
      // expected to be queued already.
      PollResponse first = PollingManager.poll(0, false, 42);
      assertEquals(42, first.getPid());
      assertTrue(first.getEvents().stream().anyMatch(e -> e.getTopic().equals("ACTIVE_USERS")));

      BaseTask task = new BaseTask() {
        private static final long serialVersionUID = 1L;

        @Override
        public Object call() throws Exception {
          setProgress(50);
          return "done";
        }
      };
      TaskManager.addTask(task);
      long last = first.getLastEventId();
      BaseTask.State state = null;
      // Polls with waiting up to 50 times, each time from the last event id seen, until a BaseTask
      // resource event carries the Finished state; each later event overwrites state.
      for (int i = 0; i < 50 && state != BaseTask.State.Finished; i++) {
        PollResponse next = PollingManager.poll(last, true, 42);
        last = next.getLastEventId();
        for (ClientConsumableEvent e : next.getEvents()) {
          if (e instanceof ResourceEvent && "BaseTask".equals(((ResourceEvent) e).getResourceType())) {
            state = (BaseTask.State) ((BeanBag) e.getData()).getValue("state");
          }
        }
      }
      assertEquals(BaseTask.State.Finished, state);
      // The task's return value is kept as its result.
      assertEquals("done", task.getResult());
      UserSession.getInstance().attr(UserSession.Key.UserAuth, null);
    } finally {
      listener.contextDestroyed(null);
    }
    assertEquals(ApplicationState.Stopped, TheApplicationManager.getTheManager().getState());
  }
}
