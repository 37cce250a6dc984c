package com.ibm.storage.ess.ni.systemevent.agent;
public class NISystemEventMonitor  {
}
