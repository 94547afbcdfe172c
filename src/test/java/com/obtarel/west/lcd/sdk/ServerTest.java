package com.obtarel.west.lcd.sdk;

import lcdserver.LcdServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class that talks to the LCD server stand-in, started once for the class. */
public abstract class ServerTest {
    /**
     * Shared by every test of a class. A test that stops it must start a new one before it ends,
     * since stopServer calls stop on it.
     */
    protected static LcdServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LcdServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
