package com.ibm.evo.events;

import com.ibm.evo.app.IService;

/**
 * Keeps the client-consumable events and answers the polls; installed with PollingManager.setProvider.
 */
public interface IPollingProvider extends IService {

  /**
   * @param lastEventId id of the last event the client has, 0 on its first poll
   * @param blocking true to wait a while for new events when there are none
   * @param pid the client's own value, returned in the response
   */
  PollResponse poll(long lastEventId, boolean blocking, long pid);

  void addEvent(ClientConsumableEvent cce);
}
