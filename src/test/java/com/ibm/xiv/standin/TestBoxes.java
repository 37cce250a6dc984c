package com.ibm.xiv.standin;

import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Starts stand-in boxes for the tests, each on its own loopback address at the port the server
 * dials: {@code xiv.test.address1}, {@code xiv.test.address2}, … when set, else a random
 * address in 127.0.0.0/8. All of them know user admin.
 */
public final class TestBoxes {

    public static final String USER = "admin";
    public static final String PASSWORD = "s3&\"cret<";

    static {
        System.setProperty("xiv.command.timeout.secs", "5");
        System.setProperty("xiv.event.poll.millis", "100");
    }

    private TestBoxes() {
    }

    public static String address(int n) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return System.getProperty("xiv.test.address" + n,
            "127." + r.nextInt(200, 255) + "." + r.nextInt(1, 255) + "." + r.nextInt(1, 255));
    }

    /** @param volumes name:GB:pool,…  @param targets name@address,… */
    public static XIVStandIn start(String name, String serial, String address, String volumes, String targets) throws Exception {
        Properties settings = new Properties();
        settings.setProperty(XIVStandIn.SETTINGS + "name", name);
        settings.setProperty(XIVStandIn.SETTINGS + "serial", serial);
        settings.setProperty(XIVStandIn.SETTINGS + "user", USER);
        settings.setProperty(XIVStandIn.SETTINGS + "password", PASSWORD);
        settings.setProperty(XIVStandIn.SETTINGS + "address", address);
        settings.setProperty(XIVStandIn.SETTINGS + "volumes", volumes);
        settings.setProperty(XIVStandIn.SETTINGS + "targets", targets);
        return new XIVStandIn(settings);
    }
}
