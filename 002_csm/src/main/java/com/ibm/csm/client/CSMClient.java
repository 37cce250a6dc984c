package com.ibm.csm.client;

import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.CSMListener;
import com.ibm.csm.common.communication.CommandParameter;
import com.ibm.csm.common.communication.CommandParcel;
import com.ibm.csm.common.communication.ConnectionAcceptParcel;
import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.iface.ECMgrInterface;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.iface.HAMgrInterface;
import com.ibm.csm.common.iface.PSTCopierMgrInterface;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.iface.TopologyManagerInterface;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.results.AuthenticationResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A client of a remote server, over the server's Java client socket (port 9560, SSL by default).
 * <p>
 * The exchange on the socket is of serialized objects. The client writes an
 * {@link AuthenticationParcel}; the server answers with a {@link ConnectionAcceptParcel}, or closes
 * the socket when it refuses the credentials. Then the client writes one {@link CommandParcel} at a
 * time, naming a method of one of the server's manager interfaces; the server answers with the
 * method's return value, or with the Throwable it threw. A listener argument (a
 * {@link CSMListener}) is kept by the client and sent as null: the server then sends the client
 * the events of that listener's type, as {@link CSMEvent}s, at any time between answers.
 * <p>
 * Settings (CSMClientConfig): csmclient.enableSSL (true), csmclient.ssl_protocol (TLSv1.2),
 * csmclient.trustStore and csmclient.trustStorePwd (the key store the server's certificate is in;
 * without one the JVM's trust store is used), csmclient.connect_timeout_seconds (30),
 * csmclient.reconnect.attempts (3) and csmclient.reconnect.interval_seconds (15).
 */
public class CSMClient implements InternalClient {
	private final String host;
	private final int port;
	private final AuthenticationParcel auth;

	private final Object commandLock = new Object();
	private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
	/** Stands in the queue for a null answer (a void call), which the queue can't hold. */
	private static final Object NO_VALUE = new Object();
	private final List<CSMListener> listeners = new CopyOnWriteArrayList<CSMListener>();
	private final List<CSMClientReconnectListener> reconnectListeners =
		new CopyOnWriteArrayList<CSMClientReconnectListener>();

	private volatile Socket socket;
	private volatile ObjectOutputStream out;
	private volatile boolean connected;
	private volatile boolean shutdown;
	/** Answers still to come for commands that timed out; they are dropped when they come. */
	private int abandoned;
	/** Seconds to wait for an answer; 0 waits for ever. */
	private volatile int timeout;
	private int clientID;

	/**
	 * Connects and logs on with a user name and password.
	 * @throws CSMClientException when the server cannot be reached or refuses the user
	 */
	public CSMClient(String host, int port, String username, String password) throws CSMClientException {
		this(host, port, new AuthenticationParcel(username, password));
	}

	/**
	 * Connects and logs on with the credentials given.
	 * @throws CSMClientException when the server cannot be reached or refuses the credentials
	 */
	public CSMClient(String host, int port, AuthenticationParcel auth) throws CSMClientException {
		this.host = host;
		this.port = port;
		this.auth = auth;
		connect();
	}

	/** The id the server gave this client when it logged on. */
	public int getClientID() {
		return clientID;
	}

	private void connect() throws CSMClientException {
		Socket s = null;
		try {
			s = getSocketFactory().createSocket();
			s.connect(new InetSocketAddress(host, port),
				(int) TimeUnit.SECONDS.toMillis(CSMClientConfig.get("csmclient.connect_timeout_seconds", 30)));
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			oos.writeObject(auth);
			oos.flush();
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
			Object answer;
			try {
				answer = ois.readObject();
			} catch (IOException e) {
				// the server closes the socket when it refuses the credentials
				throw new CSMClientException(CSMClientException.AUTHENTICATION_FAILED, e);
			}
			if (!(answer instanceof ConnectionAcceptParcel)) {
				throw new CSMClientException(CSMClientException.AUTHENTICATION_FAILED, null);
			}
			clientID = ((ConnectionAcceptParcel) answer).getClientID();
			socket = s;
			out = oos;
			connected = true;
			Thread reader = new Thread(new Reader(ois), "CSMClient-" + host + ":" + port);
			reader.setDaemon(true);
			reader.start();
			CLog.trace(this, "connect", "Connected to " + host + ":" + port + " as client " + clientID);
		} catch (CSMClientException e) {
			close(s);
			throw e;
		} catch (Exception e) {
			close(s);
			throw new CSMClientException(CSMClientException.CONNECTION_FAILED, e);
		}
	}

	private static SocketFactory getSocketFactory() throws Exception {
		if (!CSMClientConfig.get("csmclient.enableSSL", true)) {
			return SocketFactory.getDefault();
		}
		SSLContext context = SSLContext.getInstance(CSMClientConfig.get("csmclient.ssl_protocol", "TLSv1.2"));
		String trustStore = CSMClientConfig.get("csmclient.trustStore", null);
		TrustManagerFactory tmf = null;
		if (trustStore != null && new File(trustStore).exists()) {
			KeyStore ks = KeyStore.getInstance("jks");
			try (InputStream in = new FileInputStream(trustStore)) {
				ks.load(in, CSMClientConfig.get("csmclient.trustStorePwd", "password").toCharArray());
			}
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
		}
		context.init(null, tmf == null ? null : tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	private static void close(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	/**
	 * Reads what the server sends: events go to the listeners, everything else is the answer to
	 * the command being run.
	 */
	private final class Reader implements Runnable {
		private final ObjectInputStream in;

		Reader(ObjectInputStream in) {
			this.in = in;
		}

		@Override
		public void run() {
			try {
				while (true) {
					Object o = in.readObject();
					if (o instanceof CSMEvent) {
						dispatch((CSMEvent) o);
					} else {
						synchronized (answers) {
							if (abandoned > 0) {
								abandoned--;
								continue;
							}
							answers.add(o == null ? NO_VALUE : o);
						}
					}
				}
			} catch (Exception e) {
				if (!shutdown) {
					CLog.forceException(CSMClient.this, "read", e);
					connectionLost(e);
				}
			}
		}
	}

	/**
	 * Hands an event to each listener method that takes it; a connection status event goes to
	 * connectionRemoved or statusEvent as its remove flag says.
	 */
	private void dispatch(CSMEvent event) {
		for (CSMListener listener : listeners) {
			for (Class<?> iface : listenerInterfaces(listener.getClass(), new LinkedHashSet<Class<?>>())) {
				for (Method m : iface.getMethods()) {
					if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event)
						&& !(event instanceof ConnectionStatusEvent && m.getName().equals("connectionRemoved")
							!= ((ConnectionStatusEvent) event).getIsConnectionRemoveEvent())) {
						try {
							m.invoke(listener, event);
						} catch (Exception e) {
							// one failing listener does not stop the others
							CLog.forceException(this, "dispatch", e);
						}
					}
				}
			}
		}
	}

	/** The listener interfaces a class implements. */
	private static Set<Class<?>> listenerInterfaces(Class<?> c, Set<Class<?>> found) {
		for (; c != null; c = c.getSuperclass()) {
			for (Class<?> i : c.getInterfaces()) {
				if (CSMListener.class.isAssignableFrom(i) && i != CSMListener.class && found.add(i)) {
					listenerInterfaces(i, found);
				}
			}
		}
		return found;
	}

	/** The connection broke: tells the waiting command, then tries to connect again. */
	private void connectionLost(Exception cause) {
		connected = false;
		close(socket);
		answers.add(new CSMClientException(CSMClientException.CONNECTION_FAILED, cause));
		int attempts = CSMClientConfig.get("csmclient.reconnect.attempts", 3);
		for (int i = 0; i < attempts && !shutdown; i++) {
			try {
				Thread.sleep(TimeUnit.SECONDS.toMillis(CSMClientConfig.get("csmclient.reconnect.interval_seconds", 15)));
				synchronized (commandLock) {
					if (shutdown) {
						return;
					}
					synchronized (answers) {
						answers.clear();
						abandoned = 0;
					}
					connect();
					if (shutdown) {
						connected = false;
						close(socket);
						return;
					}
				}
				for (CSMClientReconnectListener l : reconnectListeners) {
					l.reconnectEvent();
				}
				return;
			} catch (InterruptedException e) {
				return;
			} catch (CSMClientException e) {
				CLog.trace(this, "connectionLost", "Reconnect to " + host + ":" + port + " failed: " + e);
			}
		}
	}

	/**
	 * Runs a method of a manager interface on the server.
	 * @return what the method returned
	 * @throws Throwable what the method threw, or a CSMClientException
	 */
	private Object call(Class<?> iface, Method method, Object[] args) throws Throwable {
		Class<?>[] types = method.getParameterTypes();
		CommandParameter[] params = new CommandParameter[types.length];
		for (int i = 0; i < types.length; i++) {
			Object value = args[i];
			if (value instanceof CSMListener) {
				if (method.getName().startsWith("remove")) {
					listeners.remove(value);
				} else {
					listeners.add((CSMListener) value);
				}
				value = null;
			}
			params[i] = new CommandParameter(types[i], value);
		}
		Object answer;
		synchronized (commandLock) {
			if (!connected) {
				throw new CSMClientException(CSMClientException.NOT_CONNECTED, null);
			}
			try {
				out.writeObject(new CommandParcel(iface, method.getName(), params));
				out.flush();
				out.reset();
			} catch (IOException e) {
				throw new CSMClientException(CSMClientException.CONNECTION_FAILED, e);
			}
			int seconds = timeout;
			answer = seconds > 0 ? answers.poll(seconds, TimeUnit.SECONDS) : answers.take();
			if (answer == null) {
				synchronized (answers) {
					answer = answers.poll();
					if (answer == null) {
						abandoned++;
					}
				}
				if (answer == null) {
					throw new CSMClientException(CSMClientException.TIMEOUT, null);
				}
			}
		}
		if (answer instanceof Throwable) {
			Throwable t = (Throwable) answer;
			if (t instanceof RuntimeException || t instanceof Error || t instanceof CSMClientException) {
				throw t;
			}
			for (Class<?> declared : method.getExceptionTypes()) {
				if (declared.isInstance(t)) {
					throw t;
				}
			}
			throw new CSMClientException(CSMClientException.BAD_RESPONSE, t);
		}
		return answer == NO_VALUE ? null : answer;
	}

	/** A manager of the server, whose calls go over this client's connection. */
	private <T> T getManager(final Class<T> iface) {
		return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface},
			new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if (method.getDeclaringClass() == Object.class) {
						if (method.getName().equals("equals")) {
							return proxy == args[0];
						}
						try {
							return method.invoke(this, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
					return call(iface, method, args == null ? new Object[0] : args);
				}

				@Override
				public String toString() {
					return iface.getSimpleName() + "@" + host + ":" + port;
				}
			}));
	}

	@Override
	public AuthenticationResult authenticateUser(String username, String password) throws CSMClientException {
		return authenticate(new AuthenticationParcel(username, password));
	}

	@Override
	public AuthenticationResult authenticateUser(String token) throws CSMClientException {
		return authenticate(new AuthenticationParcel(token));
	}

	/** Checks credentials on the server; this client stays logged on as it is. */
	private AuthenticationResult authenticate(AuthenticationParcel parcel) throws CSMClientException {
		try {
			return getUserMgr().authenticate(parcel);
		} catch (Exception e) {
			if (e instanceof CSMClientException) {
				throw (CSMClientException) e;
			}
			throw new CSMClientException(CSMClientException.BAD_RESPONSE, e);
		}
	}

	@Override
	public SessionMgrInterface getSessionMgr() {
		return getManager(SessionMgrInterface.class);
	}

	@Override
	public ConnectionService getConnectionService() {
		return getManager(ConnectionService.class);
	}

	@Override
	public ECMgrInterface getECMgr() {
		return getManager(ECMgrInterface.class);
	}

	@Override
	public ESSMgrInterface getESSMgr() {
		return getManager(ESSMgrInterface.class);
	}

	@Override
	public PSTCopierMgrInterface getPSTCopierMgr() {
		return getManager(PSTCopierMgrInterface.class);
	}

	@Override
	public SVCMgrInterface getSVCMgr() {
		return getManager(SVCMgrInterface.class);
	}

	@Override
	public SnmpAgentMgrInterface getSnmpMgr() {
		return getManager(SnmpAgentMgrInterface.class);
	}

	@Override
	public UserMgrInterface getUserMgr() {
		return getManager(UserMgrInterface.class);
	}

	@Override
	public XIVMgrInterface getXIVMgr() {
		return getManager(XIVMgrInterface.class);
	}

	@Override
	public EmailManagerInterface getEmailMgr() {
		return getManager(EmailManagerInterface.class);
	}

	@Override
	public SystemMgrInterface getSystemMgr() {
		return getManager(SystemMgrInterface.class);
	}

	@Override
	public TopologyManagerInterface getTopologyMgr() {
		return getManager(TopologyManagerInterface.class);
	}

	public HAMgrInterface getHAMgr() {
		return getManager(HAMgrInterface.class);
	}

	/** Whether the client is connected and logged on. */
	public boolean isConnEstablished() {
		return connected;
	}

	/** @param seconds how long a call waits for its answer; 0 waits for ever */
	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	public void addReconnectListener(CSMClientReconnectListener listener) {
		reconnectListeners.add(listener);
	}

	public void removeReconnectListener(CSMClientReconnectListener listener) {
		reconnectListeners.remove(listener);
	}

	/** Closes the connection; the client cannot be used afterwards. */
	public void shutdown() {
		shutdown = true;
		connected = false;
		close(socket);
		answers.add(new CSMClientException(CSMClientException.NOT_CONNECTED, null));
		CLog.trace(this, "shutdown", "Client of " + host + ":" + port + " has been shut down");
	}

	@Override
	public String toString() {
		return "CSMClient[" + host + ":" + port + (connected ? " connected" : "") + "]";
	}
}
