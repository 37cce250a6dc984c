package com.ibm.csm.server.security;

import java.io.File;

/**
 * Hands out the server's basic user registry.
 */
public final class UserRegistryFactory {

    private static final WebSphereUserRegistry REGISTRY = new WebSphereUserRegistry(new File(
            new File(System.getProperty("server.root", System.getProperty("user.dir", ".")), "registries"), "basicregistry.xml"));

    private UserRegistryFactory() {
    }

    public static WebSphereUserRegistry getUserRegistry() {
        return REGISTRY;
    }
}
