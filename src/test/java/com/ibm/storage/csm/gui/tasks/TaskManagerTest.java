/*
 * Checks how TaskManager runs Command objects queued with addTask and tracks them by the returned
 * id, and checks the error path of one command. awaitCompletion polls taskCompleted before
 * getTaskOutput is read, because tasks run asynchronously. The second test points
 * ApproveDualControlCommand at a client whose user manager throws: it puts a connection agent into
 * ConnectionFactory's private agentMappings through reflection and removes it afterwards.
 */
package com.ibm.storage.csm.gui.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskManagerTest {

	/**
	 * Polls every 50 ms, at most 100 times (about 5 s), then asserts completion, so a task that
	 * hangs fails here rather than at the output check.
	 */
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
		// initialize runs before any addTask, and stopAll in finally shuts the manager down even
		// when an assertion fails.
		taskManager.initialize();
		try {
			String done = taskManager.addTask(new Command() {
				@Override
				public void doWork() {
					// The output a task sets is what getTaskOutput later returns for its id.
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

	@Test
	@SuppressWarnings("unchecked")
	void approvalThatCannotReachTheServerEndsWithAnException() throws Exception {
		// A proxy whose every method throws CSMException, so any server call fails.
		UserMgrInterface userMgr = (UserMgrInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {UserMgrInterface.class}, (p, m, a) -> { throw new CSMException("unreachable"); });
		// The client proxy returns that user manager for getUserMgr and null for every other
		// method.
		InternalClient client = (InternalClient) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {InternalClient.class}, (p, m, a) -> m.getName().equals("getUserMgr") ? userMgr : null);
		Field instance = ConnectionFactory.class.getDeclaredField("instance");
		Field mappings = ConnectionFactory.class.getDeclaredField("agentMappings");
		instance.setAccessible(true);
		mappings.setAccessible(true);
		// The factory singleton's live name-to-agent map; an entry put here is visible to the code
		// under test.
		Map<String, Object> agents = (Map<String, Object>) mappings.get(instance.get(null));
		agents.put("approveTest", new CSMConnectionAgent(null, null) {
			@Override
			public InternalClient getCSMClient() {
				return client;
			}
		});
		try {
			ApproveDualControlCommand approve = new ApproveDualControlCommand(1);
			// The ClientProcessor's name selects the agent registered above under approveTest.
			approve.setUser(new ClientProcessor("approveTest"));
			// run is called directly on this thread, so the exception list is complete when it is
			// read.
			approve.run();
			// The failed server call is recorded as exactly one exception instead of escaping run.
			assertEquals(1, approve.getExceptions().size());
		}
		finally {
			// Removed so the shared factory does not keep the test agent.
			agents.remove("approveTest");
		}
	}
}
