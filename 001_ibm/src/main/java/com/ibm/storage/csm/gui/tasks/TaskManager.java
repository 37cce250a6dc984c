package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the GUI's tasks on a pool of threads. Each queued task gets an id, by which the page polls
 * whether it completed and reads its messages and output.
 */
public class TaskManager {
	private static final int POOL_SIZE = 10;

	private final AtomicLong nextId = new AtomicLong(1);
	private final Map<String, Command> tasks = new ConcurrentHashMap<String, Command>();
	private final Map<String, String> texts = new ConcurrentHashMap<String, String>();
	private volatile ExecutorService pool;

	public synchronized void initialize() {
		if (pool == null || pool.isShutdown()) {
			pool = Executors.newFixedThreadPool(POOL_SIZE, r -> {
				Thread t = new Thread(r, "GUI task");
				t.setDaemon(true);
				return t;
			});
		}
	}

	/**
	 * Queues a task the user follows.
	 * 
	 * @return its id
	 */
	public String addTask(Command task) {
		String id = String.valueOf(nextId.getAndIncrement());
		task.setTaskId(id);
		tasks.put(id, task);
		addThreadToPool(task);
		return id;
	}

	/**
	 * Runs a background task nobody polls.
	 */
	public void addThreadToPool(Command task) {
		initialize();
		pool.execute(task);
	}

	public synchronized void stopAll() {
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	/**
	 * @return true when the task ended; an unknown id counts as ended
	 */
	public boolean taskCompleted(String id) {
		Command task = tasks.get(id);
		return task == null || task.isCompleted();
	}

	/**
	 * @return the messages of the task's results, in the user's language, as XML; an exception of
	 *         the task shows as an internal error
	 */
	public String getTaskResult(ClientProcessor client, String id) {
		Command task = tasks.get(id);
		if (task == null) {
			return MessageProvider.getLongMessageAsXML(client, new CmdResult("IWNG3002E"));
		}
		StringBuilder xml = new StringBuilder();
		for (CmdResult result : task.getResults()) {
			xml.append(MessageProvider.getLongMessageAsXML(client, result));
		}
		if (!task.getExceptions().isEmpty()) {
			xml.append(MessageProvider.getLongMessageAsXML(client, new CmdResult("IWNG9998E")));
		}
		return xml.toString();
	}

	public String getTaskOutput(String id) {
		Command task = tasks.get(id);
		return task == null ? "" : task.getOutput();
	}

	public String getTaskText(String id) {
		String text = texts.get(id);
		return text == null ? "" : text;
	}

	public void setTaskText(String id, String text) {
		if (text != null) {
			texts.put(id, text);
		}
	}

	/**
	 * @return the tasks the user queued: command elements with id, text and whether completed
	 */
	public String getTasksAsXML(ClientProcessor client) {
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, Command> e : tasks.entrySet()) {
			if (e.getValue().getUser() == client) {
				xml.append(XMLUtils.createOpenTag("command", new String[] { "id", e.getKey(), "text", getTaskText(e.getKey()),
						"status", String.valueOf(e.getValue().isCompleted()) })).append(XMLUtils.createCloseTag("command"));
			}
		}
		return xml.toString();
	}
}
