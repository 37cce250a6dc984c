package com.ibm.storage.csm.gui.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.results.CmdResult;

import org.junit.jupiter.api.Test;

class TaskManagerTest {

	private static void awaitCompletion(TaskManager taskManager, String id) throws InterruptedException {
		for (int i = 0; i < 100 && !taskManager.taskCompleted(id); i++) {
			Thread.sleep(50);
		}
		assertTrue(taskManager.taskCompleted(id));
	}

	@Test
	void aQueuedTaskIsFollowedByItsIdUntilItsMessagesAndOutputAreRead() throws Exception {
		TaskManager taskManager = new TaskManager();
		taskManager.initialize();
		try {
			String done = taskManager.addTask(new Command() {
				@Override
				public void doWork() {
					addResult(new CmdResult("IWNG3000I"));
					setOutput("<result id=\"test\" ></result>");
				}
			});
			String failed = taskManager.addTask(new Command() {
				@Override
				public void doWork() {
					throw new IllegalStateException("broken task");
				}
			});
			awaitCompletion(taskManager, done);
			awaitCompletion(taskManager, failed);

			assertEquals("<result id=\"test\" ></result>", taskManager.getTaskOutput(done));
			assertTrue(taskManager.getTaskResult(null, done).contains("IWNG3000I"));
			// a task that throws still ends, and shows as an internal error
			assertTrue(taskManager.getTaskResult(null, failed).contains("IWNG9998E"));
			assertEquals("", taskManager.getTaskOutput(failed));
		}
		finally {
			taskManager.stopAll();
		}
	}
}
