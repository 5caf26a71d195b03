/*
 * Runs an HTTP server on the loopback address that tests set up path by path, each path with a
 * fixed status code, content type and body. A shared counter counts every request handled on any
 * path, so a test can tell whether a download reached the network. Each response declares its full
 * length up front, then sends one byte and, if the path has a gate, waits for it before sending
 * the rest, so a test can act in the middle of a download.
 */
package com.garbenor.sholawat_nabi_terbaik;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on the loopback address for download tests. A path served with a gate sends
 * its first byte, then the rest once the gate is opened.
 */
final class TestServer {
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so a handler waiting at a gate does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void serve(String path, final int code, final String type, final byte[] body, final CountDownLatch gate) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", type);
                // The full length is declared before any byte is sent, so the body must have at
                // least one byte.
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, 1);
                    out.flush();
                    if (gate != null) {
                        // If the gate is never opened, the rest is sent anyway after 10 seconds.
                        gate.await(10, TimeUnit.SECONDS);
                    }
                    out.write(body, 1, body.length - 1);
                } catch (InterruptedException | IOException e) {
                    // The client went away.
                }
            }
        });
    }

    void stop() {
        server.stop(0);
    }
}
