package com.ibm.evo.rpc;

import com.ibm.evo.json.JSON;
import com.ibm.evo.json.JSONConverter;
import com.ibm.evo.json.helpers.CoercionHelper;
import com.ibm.evo.rpc.annotations.IgnoreLogging;
import com.ibm.evo.util.log.EvoLogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A call of a public static method of a class declared in a DependencySet. The JSON form is
 * {"methodClazz": alias, "methodName": name, "params": [...]}; a parameter that is an object names
 * its bean class in "clazz", which must be declared with DependencySet.addObject.
 */
public class RPCRequest {

  private final String methodClazz;
  private final String methodName;
  private final Object[] params;
  private Method method = null;

  public RPCRequest(String methodClazz, String methodName, Object[] params) {
    this.methodClazz = methodClazz;
    this.methodName = methodName;
    this.params = params;
  }

  /**
   * @return the request, or null if the JSON names no class or method
   * @exception RPCException if the JSON cannot be parsed or a parameter is not an allowed bean
   */
  public static RPCRequest parse(String json) throws RPCException {
    try {
      JSONObject o = JSONObject.parse(json);
      Object clazz = o.get("methodClazz");
      Object name = o.get("methodName");
      if (!(clazz instanceof String) || !(name instanceof String)) {
        return null;
      }
      JSONArray params = o.get("params") instanceof JSONArray ? (JSONArray) o.get("params") : new JSONArray();
      for (Object param : params) {
        if (param instanceof JSONObject && !DependencySet.isObject(String.valueOf(((JSONObject) param).get(JSON.CLAZZ)))) {
          throw new RPCException("Parameter class " + ((JSONObject) param).get(JSON.CLAZZ) + " is not declared");
        }
      }
      return new RPCRequest((String) clazz, (String) name, JSONConverter.toArray(params));
    } catch (RPCException e) {
      throw e;
    } catch (Exception e) {
      throw new RPCException("Cannot parse the RPC request", e);
    }
  }

  public String getMethodClazz() {
    return methodClazz;
  }

  public String getMethodName() {
    return methodName;
  }

  /**
   * @return the method that invoke called, null before
   */
  public Method getMethod() {
    return method;
  }

  /**
   * Calls the first public static method of the name whose parameters the request's values can be
   * converted to.
   * 
   * @return what the method returned
   * @exception RPCException if there is no such method, or it threw (as the cause)
   */
  public Object invoke() throws RPCException {
    Class<?> clazz = DependencySet.getAliasedClass(methodClazz);
    if (clazz == null) {
      throw new RPCException("No RPC class " + methodClazz);
    }
    for (Method m : clazz.getMethods()) {
      if (!m.getName().equals(methodName) || !Modifier.isStatic(m.getModifiers())
        || m.getParameterCount() != params.length) {
        continue;
      }
      Object[] args = new Object[params.length];
      try {
        for (int i = 0; i < args.length; i++) {
          args[i] = CoercionHelper.coerceObject(params[i], m.getParameterTypes()[i]);
        }
      } catch (RuntimeException e) {
        continue;
      }
      method = m;
      if (!m.isAnnotationPresent(IgnoreLogging.class)) {
        EvoLogger.getLogger().logDebug("RPC " + clazz.getName() + "." + methodName);
      }
      try {
        return m.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw new RPCException(methodClazz + "." + methodName + " failed", e.getCause());
      } catch (IllegalAccessException e) {
        throw new RPCException(methodClazz + "." + methodName + " failed", e);
      }
    }
    throw new RPCException("No method " + methodName + " with " + params.length + " parameters in " + methodClazz);
  }
}
