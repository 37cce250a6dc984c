package com.ibm.csm.server.session.events;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;

/**
 * Queues of work by name (such as a session name): the work of one name runs in the order it was
 * added, one bundle at a time; the queues of different names run side by side on the thread
 * service CSMSEC.
 */
public class NamedWorkQueues {

    /** A piece of work for a named queue. */
    public interface WorkBundle {
        void doWork();
    }

    private final Map<String, LinkedList<WorkBundle>> queues = new HashMap<String, LinkedList<WorkBundle>>();

    public void add(String name, WorkBundle bundle) {
        synchronized (queues) {
            LinkedList<WorkBundle> queue = queues.get(name);
            if (queue != null) {
                // a worker is draining this queue already
                queue.add(bundle);
                return;
            }
            queue = new LinkedList<WorkBundle>();
            queue.add(bundle);
            queues.put(name, queue);
        }
        ThreadService.getThreadService("CSMSEC", RMLog.log).addWork(new QueueWorker(name));
    }

    private class QueueWorker implements Work {

        private final String name;

        QueueWorker(String name) {
            this.name = name;
        }

        @Override
        public void work() {
            while (true) {
                WorkBundle next;
                synchronized (queues) {
                    LinkedList<WorkBundle> queue = queues.get(name);
                    if (queue == null || queue.isEmpty()) {
                        queues.remove(name);
                        return;
                    }
                    next = queue.removeFirst();
                }
                try {
                    next.doWork();
                } catch (RuntimeException e) {
                    RMLog.log.exception(this, "work", e);
                }
            }
        }
    }
}
