package com.ibm.evo.util;

import com.ibm.evo.util.security.ActiveUserManager;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Attributes of the user of the current request, kept in its HTTP session. Registered as a request
 * listener, this class binds each request to the thread that serves it, so getInstance needs no
 * argument; on a thread without a request it gives a session of that thread alone.
 */
public class UserSession implements Serializable, ServletRequestListener {

  private static final long serialVersionUID = 1L;

  public enum Key {
    UserAuth
  }

  private static final String SESSION_ATTRIBUTE = UserSession.class.getName();
  private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();
  private static final ThreadLocal<UserSession> DETACHED = ThreadLocal.withInitial(UserSession::new);

  private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
  private String sessionId = "thread-" + Thread.currentThread().getId();

  public static UserSession getInstance() {
    HttpServletRequest request = REQUEST.get();
    if (request == null) {
      return DETACHED.get();
    }
    HttpSession session = request.getSession();
    synchronized (UserSession.class) {
      UserSession us = (UserSession) session.getAttribute(SESSION_ATTRIBUTE);
      if (us == null) {
        us = new UserSession();
        us.sessionId = session.getId();
        session.setAttribute(SESSION_ATTRIBUTE, us);
      }
      return us;
    }
  }

  public Object attr(String name) {
    return attributes.get(name);
  }

  /**
   * Sets the attribute; null removes it.
   */
  public void attr(String name, Object value) {
    if (value == null) {
      attributes.remove(name);
    } else {
      attributes.put(name, value);
    }
  }

  /**
   * Sets the attribute; storing or clearing the user's credentials (Key.UserAuth) also adds the user
   * to, or removes it from, the active users.
   */
  public void attr(Key key, Object value) {
    attr(key.name(), value);
    if (key == Key.UserAuth) {
      if (value != null) {
        ActiveUserManager.add(sessionId, (IUserAuthInfo) value);
      } else {
        ActiveUserManager.remove(sessionId);
      }
    }
  }

  public IUserAuthInfo getUserAuthInfo() {
    return (IUserAuthInfo) attr(Key.UserAuth.name());
  }

  @Override
  public void requestInitialized(ServletRequestEvent event) {
    ServletRequest request = event.getServletRequest();
    if (request instanceof HttpServletRequest) {
      REQUEST.set((HttpServletRequest) request);
    }
  }

  @Override
  public void requestDestroyed(ServletRequestEvent event) {
    REQUEST.remove();
  }
}
