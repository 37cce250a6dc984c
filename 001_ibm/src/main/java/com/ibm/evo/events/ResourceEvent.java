/*
 * Wraps a resource's bean bag as an event on the RESOURCE topic, tagged as created, updated or
 * deleted; resourceType stays null unless the setter is called after construction.
 */
package com.ibm.evo.events;

import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.json.helpers.BeanBag;

/**
 * A resource was created, changed or deleted; the data is the resource's bean bag.
 */
public class ResourceEvent extends ClientConsumableEvent {

  private static final long serialVersionUID = 1L;

  public enum EventType {
    CREATED, UPDATED, DELETED
  }

  @JSONSerializable
  private final EventType eventType;

  @JSONSerializable
  private String resourceType;

  /**
   * Keeps the superclass defaults, so the event is not a singleton and may be discarded.
   */
  public ResourceEvent(EventType eventType, BeanBag resource) {
    super(Topic.RESOURCE, resource);
    this.eventType = eventType;
  }

  public EventType getEventType() {
    return eventType;
  }

  public String getResourceType() {
    return resourceType;
  }

  public void setResourceType(String resourceType) {
    this.resourceType = resourceType;
  }
}
