/*
 * Test helper around the stand-in for the app's backend (stubs/server, for tests and the local
 * start): starts it with an empty store before each test and stops it after.
 * Use: @Rule public final Backend backend = new Backend(); then backend.server().session("alice").
 */
package com.cysalix.app.testing;

import com.cysalix.stub.server.BackendServer;

import org.junit.rules.ExternalResource;

public class Backend extends ExternalResource {
    private BackendServer server;

    @Override
    protected void before() {
        server = BackendServer.start();
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The running stand-in: seed or read its store through it. */
    public BackendServer server() {
        return server;
    }
}
