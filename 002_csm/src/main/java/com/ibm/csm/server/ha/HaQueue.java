package com.ibm.csm.server.ha;

import java.util.LinkedList;

import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.msg.HaMessage;

/**
 * The send queue of one HA connection. HA messages go out before sync rows, and sync rows before
 * updates. Each kind holds at most ha.queue.size objects (default 10000).
 */
public class HaQueue
{
	private static final int MAX_SIZE = Integer.getInteger("ha.queue.size", 10000).intValue();

	private final LinkedList<HaObject> msgQueue = new LinkedList<HaObject>();
	private final LinkedList<HaObject> syncQueue = new LinkedList<HaObject>();
	private final LinkedList<HaObject> updateQueue = new LinkedList<HaObject>();
	private boolean shutdown = false;

	public final synchronized void enqueueMsg(HaMessage msg) throws HaQueueFullException
	{
		enqueue(msgQueue, msg);
	}

	public final synchronized void enqueueDbSyncMsg(DbSyncMsg msg) throws HaQueueFullException
	{
		enqueue(syncQueue, msg);
	}

	public final synchronized void enqueueDbUpdateMsg(HaObject msg) throws HaQueueFullException
	{
		enqueue(updateQueue, msg);
	}

	private void enqueue(LinkedList<HaObject> queue, HaObject obj) throws HaQueueFullException
	{
		if (shutdown)
			return;
		if (queue.size() >= MAX_SIZE)
			throw new HaQueueFullException("HA queue is full (" + MAX_SIZE + ")");
		queue.addLast(obj);
		notifyAll();
	}

	/**
	 * Waits for the next object to send
	 * @return the next object, or null once the queue is shut down
	 */
	public final synchronized HaObject dequeue()
	{
		while (!shutdown)
		{
			if (!msgQueue.isEmpty())
				return msgQueue.removeFirst();
			if (!syncQueue.isEmpty())
				return syncQueue.removeFirst();
			if (!updateQueue.isEmpty())
				return updateQueue.removeFirst();
			try
			{
				wait();
			}
			catch (InterruptedException ex)
			{
				return null;
			}
		}
		return null;
	}

	public final synchronized void shutdownQueue()
	{
		shutdown = true;
		msgQueue.clear();
		syncQueue.clear();
		updateQueue.clear();
		notifyAll();
	}
}
