package com.ibm.storage.ess.ni.eventManager.server;
public class NIEventServerImpl  {
}
