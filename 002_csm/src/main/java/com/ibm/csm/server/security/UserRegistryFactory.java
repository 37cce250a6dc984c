package com.ibm.csm.server.security;

/**
 * Hands out the server's basic user registry.
 */
public final class UserRegistryFactory {

    private static final WebSphereUserRegistry REGISTRY = new WebSphereUserRegistry();

    private UserRegistryFactory() {
    }

    public static WebSphereUserRegistry getUserRegistry() {
        return REGISTRY;
    }
}
