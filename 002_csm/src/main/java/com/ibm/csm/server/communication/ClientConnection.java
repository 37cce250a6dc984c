package com.ibm.csm.server.communication;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.CSMListener;
import com.ibm.csm.common.communication.CommandParcel;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.PrivilegedExceptionAction;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;

/**
 * Serves one client that CommControl accepted: reads its commands (a CommandParcel naming a
 * manager interface, a method and the arguments), runs each on the server's manager that
 * implements the interface, as the user who logged in, and answers with the result or the
 * exception. A command that adds a listener registers the client for the listener's events, which
 * are then sent to it as they are posted; the one that removes it ends that.
 */
public class ClientConnection implements Runnable {

    private final Socket socket;

    private final ObjectInputStream ois;

    private final ObjectOutputStream oos;

    private final CommControl commControl;

    private final int clientID;

    private final Subject subject = new Subject();

    private final List<Registration> registrations = new ArrayList<Registration>();

    private volatile boolean running = true;

    /** The client's registration for one event type (and filter). */
    private final class Registration implements InternalEventListener {

        final Class<? extends CSMEvent> eventType;

        final String filter;

        final Class<?> listenerType;

        Registration(Class<? extends CSMEvent> eventType, String filter, Class<?> listenerType) {
            this.eventType = eventType;
            this.filter = filter;
            this.listenerType = listenerType;
        }

        @Override
        public void event(CSMEvent event) throws IOException {
            send(event);
        }
    }

    public ClientConnection(Socket socket, ObjectInputStream ois, ObjectOutputStream oos, CommControl commControl,
            int clientID, CSMPrincipal principal) {
        this.socket = socket;
        this.ois = ois;
        this.oos = oos;
        this.commControl = commControl;
        this.clientID = clientID;
        if (principal != null) {
            subject.getPrincipals().add(principal);
        }
    }

    public String getConnectionName() {
        return "Client-" + Integer.toHexString(clientID) + " (" + socket.getRemoteSocketAddress() + ")";
    }

    @Override
    public void run() {
        final String METHOD = "run";
        try {
            while (running) {
                Object request = ois.readObject();
                if (!(request instanceof CommandParcel)) {
                    RMLog.log.error(this, METHOD, "Unexpected request from " + getConnectionName() + ": " + request);
                    send(new IllegalArgumentException("Not a command: " + request));
                    continue;
                }
                send(execute((CommandParcel) request));
            }
        } catch (EOFException e) {
            RMLog.log.trace(this, METHOD, getConnectionName() + " closed the connection.");
        } catch (Exception e) {
            if (running) {
                RMLog.log.exception(this, METHOD, e);
            }
        } finally {
            shutdown();
            commControl.removeClientConnection(this);
        }
    }

    /**
     * Runs the command; the answer is its result, or the exception it ended with.
     */
    private Object execute(final CommandParcel command) {
        final String METHOD = "execute";
        RMLog.log.trace(this, METHOD, getConnectionName() + ": " + command);
        try {
            Class<?>[] types = command.getParameterTypes();
            Object[] values = command.getParameterValues();
            final Object manager = findManager(command.getInterface());
            if (manager == null) {
                return new UnsupportedOperationException("No manager serves " + command.getInterface().getName());
            }
            final Method method = command.getInterface().getMethod(command.getCmd(), types);
            // registered whatever the call answers: the ESS and SVC managers refuse listeners and leave them to this connection
            for (int i = 0; i < types.length; i++) {
                if (CSMListener.class.isAssignableFrom(types[i])) {
                    listen(command.getCmd().startsWith("remove"), types[i], filterOf(types, values));
                }
            }
            final Object[] args = values;
            Object result = Subject.doAs(subject, new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws Exception {
                    try {
                        return method.invoke(manager, args);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof Exception) {
                            throw (Exception) e.getCause();
                        }
                        throw e;
                    }
                }
            });
            return result;
        } catch (PrivilegedActionException e) {
            return e.getException();
        } catch (Exception e) {
            RMLog.log.exception(this, METHOD, e);
            return e;
        }
    }

    /** The first String argument of a listener command (a session name), or null. */
    private static String filterOf(Class<?>[] types, Object[] values) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == String.class) {
                return (String) values[i];
            }
        }
        return null;
    }

    /**
     * Registers (or ends) the client for the events that the listener interface receives: the
     * event types of its one-argument methods.
     */
    @SuppressWarnings("unchecked")
    private void listen(boolean remove, Class<?> listenerType, String filter) {
        for (Method m : listenerType.getMethods()) {
            if (m.getParameterCount() != 1 || !CSMEvent.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends CSMEvent> eventType = (Class<? extends CSMEvent>) m.getParameterTypes()[0];
            synchronized (registrations) {
                Registration found = null;
                for (Registration r : registrations) {
                    if (r.eventType == eventType && r.listenerType == listenerType
                            && (filter == null ? r.filter == null : filter.equals(r.filter))) {
                        found = r;
                    }
                }
                if (remove && found != null) {
                    registrations.remove(found);
                    EventService.unregister(eventType, filter, found);
                } else if (!remove && found == null) {
                    Registration r = new Registration(eventType, filter, listenerType);
                    registrations.add(r);
                    EventService.register(eventType, filter, r);
                }
            }
        }
    }

    /** The server's manager that implements the interface, or null. */
    private static Object findManager(Class<?> iface) {
        Object[] managers = { CSM.getSessionMgr(), CSM.getConnectionService(), CSM.getECMgr(), CSM.getEssHwMgr(),
                CSM.getSvcHwMgr(), CSM.getXivHwMgr(), CSM.getPSTCopierManager(), CSM.getAlertAgent(),
                CSM.getUserManager(), CSM.getSystemManager(), CSM.getHaManager(), CSM.getSystemStatusManager(),
                CSM.getCSM().getTopologyManager() };
        for (Object manager : managers) {
            if (iface.isInstance(manager)) {
                return manager;
            }
        }
        return null;
    }

    private void send(Object answer) throws IOException {
        if (answer != null && !(answer instanceof Serializable)) {
            answer = new IllegalStateException("The answer is not serializable: " + answer.getClass().getName());
        }
        synchronized (oos) {
            oos.writeObject(answer);
            oos.flush();
            oos.reset();
        }
    }

    /** Ends the client's event registrations and closes the connection. */
    public void shutdown() {
        running = false;
        synchronized (registrations) {
            for (Registration r : registrations) {
                EventService.unregister(r.eventType, r.filter, r);
            }
            registrations.clear();
        }
        try {
            socket.close();
        } catch (IOException e) {
            RMLog.log.exception(this, "shutdown", e);
        }
    }
}
