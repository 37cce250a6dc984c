package com.ibm.storage.ess.ni.resource;
public class NIMrpdDataManager  {
}
