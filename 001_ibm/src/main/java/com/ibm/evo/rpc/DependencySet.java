package com.ibm.evo.rpc;

import com.ibm.evo.events.PollingManager;
import com.ibm.evo.util.log.EvoLogger;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The classes whose public static methods the clients may call by RPC, under an alias, and the bean
 * classes the clients may send as parameters. An application declares them in the constructor of its
 * subclass, which it names in META-INF/services/com.ibm.evo.rpc.DependencySet; the sets are made on
 * the first look-up. The framework's own PollingManager is there under the alias "polling".
 */
public class DependencySet implements Serializable {

  private static final long serialVersionUID = 1L;

  private static final Map<String, Class<?>> ALIASES = new ConcurrentHashMap<String, Class<?>>();
  private static final Set<Class<?>> OBJECTS = ConcurrentHashMap.newKeySet();
  private static boolean loaded = false;

  static {
    ALIASES.put("polling", PollingManager.class);
  }

  protected void addAliasedClass(String alias, Class<?> clazz) {
    ALIASES.put(alias, clazz);
  }

  protected void addObject(Class<?> clazz) {
    OBJECTS.add(clazz);
  }

  private static synchronized void load() {
    if (loaded) {
      return;
    }
    loaded = true;
    Iterator<DependencySet> sets = ServiceLoader.load(DependencySet.class, DependencySet.class.getClassLoader())
      .iterator();
    while (true) {
      try {
        if (!sets.hasNext()) {
          break;
        }
        sets.next();
      } catch (ServiceConfigurationError e) {
        EvoLogger.getLogger().logDebug("Dependency set not loaded: " + e.getMessage());
      }
    }
  }

  /**
   * @param name an alias, or the full name of an aliased class
   * @return the class, or null if it is not declared
   */
  public static Class<?> getAliasedClass(String name) {
    load();
    Class<?> clazz = ALIASES.get(name);
    if (clazz == null) {
      for (Class<?> c : ALIASES.values()) {
        if (c.getName().equals(name)) {
          return c;
        }
      }
    }
    return clazz;
  }

  /**
   * @return true if clients may send beans of the class
   */
  public static boolean isObject(String className) {
    load();
    return OBJECTS.stream().anyMatch(c -> c.getName().equals(className));
  }
}
