package com.ibm.evo.tasks;

import com.ibm.evo.app.IService;
import com.ibm.evo.events.PollingManager;
import com.ibm.evo.events.ResourceEvent;
import com.ibm.evo.json.helpers.BeanBag;
import com.ibm.evo.json.helpers.BeanUtils;
import com.ibm.evo.util.DaemonThreadFactory;
import com.ibm.evo.util.log.EvoLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tasks of the application on a pool of daemon threads. The application's subclass is
 * started as a service; the hooks tell it when a task starts, finishes, is cancelled (shutdown
 * interrupts the running tasks) or fails. Each change of a task is sent to the clients as a RESOURCE
 * event of type UPDATED.
 */
public abstract class TaskManager implements IService {

  private static final int POOL_SIZE = 4;

  private static volatile TaskManager theManager = null;

  private ExecutorService pool;

  public abstract void onTaskStart(BaseTask task) throws Exception;

  public abstract void onTaskFinished(BaseTask task) throws Exception;

  public abstract void onTaskCancelled(BaseTask task);

  public abstract void onTaskException(BaseTask task);

  @Override
  public synchronized void startup() {
    pool = Executors.newFixedThreadPool(POOL_SIZE, new DaemonThreadFactory("TaskManager"));
    theManager = this;
  }

  @Override
  public synchronized void shutdown() {
    if (theManager == this) {
      theManager = null;
    }
    if (pool != null) {
      pool.shutdownNow();
      pool = null;
    }
  }

  /**
   * Queues the task on the started task manager.
   * 
   * @exception IllegalStateException if no task manager is started
   */
  public static void addTask(BaseTask task) {
    TaskManager manager = theManager;
    if (manager == null) {
      throw new IllegalStateException("The task manager is not started");
    }
    manager.submit(task);
  }

  private synchronized void submit(final BaseTask task) {
    pool.submit(new Runnable() {
      @Override
      public void run() {
        execute(task);
      }
    });
  }

  private void execute(BaseTask task) {
    try {
      task.begin();
      onTaskStart(task);
      Object result = task.call();
      task.finish(BaseTask.State.Finished, result);
      onTaskFinished(task);
    } catch (TaskCancelledException | InterruptedException e) {
      task.finish(BaseTask.State.Cancelled, null);
      onTaskCancelled(task);
    } catch (Exception e) {
      EvoLogger.getLogger().logException(e, "Task " + task.getId() + " failed");
      task.finish(BaseTask.State.Failed, e.getMessage());
      onTaskException(task);
    }
  }

  static void changed(BaseTask task) {
    if (PollingManager.getProvider() == null) {
      return;
    }
    try {
      ResourceEvent event = new ResourceEvent(ResourceEvent.EventType.UPDATED, new BeanBag(task));
      event.setResourceType(BaseTask.class.getSimpleName());
      PollingManager.addEvent(event);
    } catch (BeanUtils.BeanException e) {
      EvoLogger.getLogger().logException(e);
    }
  }
}
