package com.ibm.storage.csm.gui.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TaskManagerTest {

	private static void awaitCompletion(TaskManager taskManager, String id) throws InterruptedException {
		for (int i = 0; i < 100 && !taskManager.taskCompleted(id); i++) {
			Thread.sleep(50);
		}
		assertTrue(taskManager.taskCompleted(id));
	}

	// (the messages of a task are not read here: MessageProvider translates their inserts through
	// MessageHandler, which waits for the server connection)
	@Test
	void aQueuedTaskIsFollowedByItsIdUntilItsOutputIsRead() throws Exception {
		TaskManager taskManager = new TaskManager();
		taskManager.initialize();
		try {
			String done = taskManager.addTask(new Command() {
				@Override
				public void doWork() {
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
			// a task that throws still ends, without output
			assertEquals("", taskManager.getTaskOutput(failed));
		}
		finally {
			taskManager.stopAll();
		}
	}
}
