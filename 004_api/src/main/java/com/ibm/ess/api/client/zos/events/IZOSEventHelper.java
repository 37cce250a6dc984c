package com.ibm.ess.api.client.zos.events;

import com.ibm.ess.api.client.EventHandler;

/**
 * Turns an event that z/OS reported for a device into events of the box's event handler.
 */
public interface IZOSEventHelper extends Runnable {

  void handleEvent(EventHandler eventHandler, String essName, int lss, int cca);

  /**
   * Stops the helper's thread.
   */
  void stopThread();
}
