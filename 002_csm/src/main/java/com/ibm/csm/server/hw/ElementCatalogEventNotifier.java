package com.ibm.csm.server.hw;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.events.BaseEvent;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.events.PairStateChangeBulkEvent;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.log.HWLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The thread of a hardware layer that hands its hardware events, in the order they were queued,
 * to the server's EventService; a device box or pair state event goes in a bulk event, the form
 * its listeners take. It starts with the first event queued and ends with stopThread().
 */
public class ElementCatalogEventNotifier extends Thread {

	private final HardwareLayer hardwareLayer;

	private final LinkedBlockingQueue<BaseEvent> queue = new LinkedBlockingQueue<BaseEvent>();

	private volatile boolean threadRunning = true;

	public ElementCatalogEventNotifier(HardwareLayer hardwareLayer, String name) {
		super(name);
		setDaemon(true);
		this.hardwareLayer = hardwareLayer;
	}

	/** Queues the event and starts the thread if it is not running yet. */
	public synchronized void addToQueue(BaseEvent theEvent) {
		if (theEvent == null || !threadRunning) {
			return;
		}
		queue.add(theEvent);
		if (getState() == State.NEW) {
			start();
		}
	}

	@Override
	public void run() {
		while (threadRunning) {
			try {
				EventService.postEvent(inBulk(queue.take()));
			} catch (InterruptedException e) {
				break;
			} catch (RuntimeException e) {
				HWLog.log.exception(this, "run()", e);
			}
		}
		HWLog.log.info(this, "run()", "(" + hardwareLayer + ") event notifier stopped");
	}

	/** @return a device box or pair state event in its bulk event; any other event as it is */
	private static CSMEvent inBulk(BaseEvent event) {
		if (event instanceof DeviceBoxEvent) {
			return new DeviceBoxBulkEvent(new DeviceBoxEvent[] { (DeviceBoxEvent) event });
		}
		if (event instanceof PairStateChangeEvent) {
			return new PairStateChangeBulkEvent(new PairStateChangeEvent[] { (PairStateChangeEvent) event });
		}
		return event;
	}

	/** Ends the thread; events still queued are dropped. */
	public synchronized void stopThread() {
		threadRunning = false;
		queue.clear();
		interrupt();
	}
}
