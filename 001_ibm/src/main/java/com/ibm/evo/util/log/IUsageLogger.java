package com.ibm.evo.util.log;

import com.ibm.json.java.JSONArray;

/**
 * Receives the usage records the client sends.
 */
public interface IUsageLogger {

  void logUsage(JSONArray usageLog);
}
