/*
 * Helpers the Robolectric suites share: start the WebService on the fixed port the app calls, bind
 * a minimal HttpServer that returns one fixed body to every path, and pump the main looper until a
 * condition holds. Tests start a server in their setup, drive the app, and call runUntil wherever
 * the app answers asynchronously.
 */
package com.multiplatform.microphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import webservice.WebService;

/** What the tests need of their host: the webservice stand-in in-process (or a bare server), and a main looper run until a job is done. */
final class Host {
    private Host() {}

    static WebService startServer() throws Exception {
        // Fixed port 8720: PeopleTest stops this server and binds a bare one to the same port, and
        // the app reaches it there.
        return WebService.start(8720);
    }

    /** A bare server on 127.0.0.1:port (0: any) answering every request with body, with or without its length. */
    static HttpServer serve(int port, boolean withLength, byte[] body) throws IOException {
        // A backlog of 0 leaves the queue length to the system default; port 0 binds any free
        // port, which the caller reads back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            // A length of 0 makes the response chunked with no Content-Length. An empty body with
            // withLength true also sends 0, so it too is chunked.
            ex.sendResponseHeaders(200, withLength ? body.length : 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Runs the main looper (the app's AsyncTasks call back on it) until the condition holds. */
    static void runUntil(BooleanSupplier done) {
        // A wall-clock limit of 20 seconds, because the app's background work runs on real threads
        // that the looper alone does not advance.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            // Runs whatever the background tasks have posted so far. The 20 ms sleep then lets
            // those threads make progress before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass after the condition holds, so callbacks posted in the same moment run
        // before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
