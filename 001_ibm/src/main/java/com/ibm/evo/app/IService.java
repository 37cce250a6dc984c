package com.ibm.evo.app;

/**
 * A part of the application that the application manager starts and stops.
 */
public interface IService {

  void startup();

  void shutdown();
}
