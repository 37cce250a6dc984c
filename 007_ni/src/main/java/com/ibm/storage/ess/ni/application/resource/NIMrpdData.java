package com.ibm.storage.ess.ni.application.resource;
public interface NIMrpdData  {
}
