package com.ibm.evo.util.security;

import com.ibm.evo.app.IService;
import com.ibm.evo.events.ClientConsumableEvent;
import com.ibm.evo.events.PollingManager;
import com.ibm.evo.util.IUserAuthInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The logged-in users, by HTTP session id. UserSession adds a user when its credentials are stored
 * and removes it when they are cleared; the session listener removes it when the session ends. While
 * the service runs, each change is sent to the clients as an ACTIVE_USERS event.
 */
public class ActiveUserManager implements IService {

  private static final Map<String, IUserAuthInfo> USERS = new LinkedHashMap<String, IUserAuthInfo>();

  private static volatile boolean started = false;

  public static void add(String sessionId, IUserAuthInfo user) {
    synchronized (USERS) {
      USERS.put(sessionId, user);
    }
    changed();
  }

  public static void remove(String sessionId) {
    boolean removed;
    synchronized (USERS) {
      removed = USERS.remove(sessionId) != null;
    }
    if (removed) {
      changed();
    }
  }

  public static int getCount() {
    synchronized (USERS) {
      return USERS.size();
    }
  }

  /**
   * @return an ACTIVE_USERS event listing the user names of the active users
   */
  public static ClientConsumableEvent getEvent() {
    List<String> names = new ArrayList<String>();
    synchronized (USERS) {
      for (IUserAuthInfo user : USERS.values()) {
        names.add(user.getUsername());
      }
    }
    return new ClientConsumableEvent(ClientConsumableEvent.Topic.ACTIVE_USERS, names);
  }

  private static void changed() {
    if (started && PollingManager.getProvider() != null) {
      PollingManager.addEvent(getEvent());
    }
  }

  @Override
  public void startup() {
    started = true;
  }

  @Override
  public void shutdown() {
    started = false;
    synchronized (USERS) {
      USERS.clear();
    }
  }
}
