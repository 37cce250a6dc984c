package com.ibm.csm.server.session.statesmgr;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionAutoRestartFailedEvent;
import com.ibm.csm.common.communication.SessionAutoRestartProcessedEvent;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.log.RMLog;

/**
 * Posts the events that show a session (overview or info) to the clients, only when what they
 * show changed since the last one posted, unless forced. The event posted carries the values of
 * the last one posted as its previous values. With an event delay, events are posted at most once
 * per delay: a change within it is posted when the delay has passed.
 *
 * @param <T> the session image the events carry
 */
public abstract class StateMgrEventPoster<T extends SessionOverview> {

    /** One timer thread for the delayed events of all sessions. */
    private static final Timer delayTimer = new Timer("StateMgrEventPoster", true);

    private final StateMgr stateMgr;

    private T lastSent;

    private long lastSentTime;

    private long eventDelay;

    private boolean pending;

    private boolean pendingForce;

    private boolean shutdown;

    protected StateMgrEventPoster(StateMgr stateMgr) {
        this.stateMgr = stateMgr;
    }

    /** @return the current image from the state manager */
    protected abstract T getObjectFromStateMgr();

    protected abstract CSMEvent buildEvent(T object);

    /** @return the new image with the last sent one's values as its previous values */
    protected abstract T mergeWithLastSpecific(T newObject);

    /** @return true when a HyperSwap load state changed since the last image sent */
    protected boolean didHyperSwapStateChange() {
        return false;
    }

    /** @return true when the pair state counts changed since the last image sent */
    protected boolean didPairStateCountChange() {
        return false;
    }

    protected StateMgr getStateMgr() {
        return stateMgr;
    }

    protected synchronized T getLastSent() {
        return lastSent;
    }

    /** @param millis the least time between two events; 0 posts each at once */
    public synchronized void setEventDelay(long millis) {
        eventDelay = millis;
    }

    /** Posts nothing from now on. */
    public synchronized void shutdown() {
        shutdown = true;
    }

    /**
     * Posts the session's image if it changed since the last one posted, or if forced.
     */
    public void throwEvent(boolean force) {
        synchronized (this) {
            if (shutdown) {
                return;
            }
            long wait = lastSentTime + eventDelay - System.currentTimeMillis();
            if (pending || (eventDelay > 0 && wait > 0)) {
                pendingForce |= force;
                if (!pending) {
                    pending = true;
                    delayTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            boolean f;
                            synchronized (StateMgrEventPoster.this) {
                                pending = false;
                                f = pendingForce;
                                pendingForce = false;
                            }
                            post(f);
                        }
                    }, wait);
                }
                return;
            }
        }
        post(force);
    }

    private void post(boolean force) {
        try {
            // compared outside this poster's lock, as the state manager takes its own locks
            T current = getObjectFromStateMgr();
            if (current == null) {
                return;
            }
            T last = getLastSent();
            if (last != null && !force && !didChange(current, last)) {
                return;
            }
            synchronized (this) {
                if (shutdown) {
                    return;
                }
                T toSend = lastSent == null ? current : mergeWithLastSpecific(current);
                EventService.postEvent(buildEvent(toSend));
                lastSent = toSend;
                lastSentTime = System.currentTimeMillis();
            }
        } catch (RuntimeException e) {
            RMLog.log.exception(this, "throwEvent", e);
        }
    }

    private boolean didChange(T current, T last) {
        return !same(current.getState(), last.getState()) || current.getStatus() != last.getStatus()
                || !same(current.getDescription(), last.getDescription())
                || current.isRecoverable() != last.isRecoverable() || current.isShadowing() != last.isShadowing()
                || current.isExceptionFound() != last.isExceptionFound()
                || current.getNumCopysets() != last.getNumCopysets()
                || !Arrays.equals(current.getHwTypes(), last.getHwTypes())
                || !same(current.getProductionRoleWithMode(), last.getProductionRoleWithMode())
                || !same(current.getGroup(), last.getGroup()) || current.isTransitioning() != last.isTransitioning()
                || !same(current.getHyperswapStatus(), last.getHyperswapStatus())
                || !Arrays.equals(current.getDisconnectedBoxes(), last.getDisconnectedBoxes())
                || didProgressChange(current.getProgress(), last.getProgress())
                || didStatusMessagesChange(current, last)
                || didHyperSwapStateChange() || didPairStateCountChange();
    }

    private static boolean didProgressChange(Progress[] current, Progress[] last) {
        if (current == null || last == null) {
            return current != last;
        }
        if (current.length != last.length) {
            return true;
        }
        for (int i = 0; i < current.length; i++) {
            if (current[i] == null || last[i] == null ? current[i] != last[i]
                    : current[i].getClass() != last[i].getClass()
                            || current[i].getPercentComplete() != last[i].getPercentComplete()) {
                return true;
            }
        }
        return false;
    }

    private static boolean didStatusMessagesChange(SessionOverview current, SessionOverview last) {
        if (!(current instanceof SessionInfo) || !(last instanceof SessionInfo)) {
            return false;
        }
        return !messageKeys(((SessionInfo) current).getStatusMessages())
                .equals(messageKeys(((SessionInfo) last).getStatusMessages()));
    }

    private static Set<String> messageKeys(Collection<StatusMessage> messages) {
        Set<String> keys = new HashSet<String>();
        if (messages != null) {
            for (StatusMessage message : messages) {
                keys.add(message.getStatusMsgID() + "|" + message.getMsgKey());
            }
        }
        return keys;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Posts that an automatic restart of the session was started, to run after the delay. */
    public void throwAutoRestartProcessedEvent(int delaytime) {
        T current = getObjectFromStateMgr();
        if (current != null) {
            EventService.postEvent(new SessionAutoRestartProcessedEvent(current, delaytime));
        }
    }

    /** Posts that an automatic restart of the session failed. */
    public void throwAutoRestartFailedEvent() {
        T current = getObjectFromStateMgr();
        if (current != null) {
            EventService.postEvent(new SessionAutoRestartFailedEvent(current));
        }
    }
}
