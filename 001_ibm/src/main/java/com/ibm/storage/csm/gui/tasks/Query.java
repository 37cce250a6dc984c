package com.ibm.storage.csm.gui.tasks;

/**
 * A task that only reads from the server.
 */
public abstract class Query extends Command {
}
