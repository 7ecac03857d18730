/*
 * Starts an HTTP server and a client on one Vert.x instance and checks one GET round trip end to
 * end. The server answers with hello from plus the request path. Results from the event loop reach
 * the test thread through results and next.
 */
package org.vertx.java.core.http.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.VertxFactory;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.http.HttpClientResponse;
import org.vertx.java.core.http.HttpServer;
import org.vertx.java.core.http.HttpServerRequest;

public class HttpClientTest {

    private final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(10);

    @Test
    public void requestGetsItsConnectionAndTheResponse() throws Exception {
        Vertx vertx = VertxFactory.newVertx();
        // Binding port 0 and closing the socket gives a port the OS reported free; the server then
        // listens on it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        vertx.createHttpServer().requestHandler(new Handler<HttpServerRequest>() {
            public void handle(HttpServerRequest request) {
                request.response().end("hello from " + request.path());
            }
        }).listen(port, "127.0.0.1", new Handler<AsyncResult<HttpServer>>() {
            public void handle(AsyncResult<HttpServer> listening) {
                results.add(listening.succeeded());
            }
        });
        // The request is sent only after listen reported success.
        assertEquals(true, next());
        vertx.createHttpClient().setHost("127.0.0.1").setPort(port).getNow("/page", new Handler<HttpClientResponse>() {
            public void handle(final HttpClientResponse response) {
                // bodyHandler delivers the whole body at once, so the status and the body are
                // queued together, for example 200 hello from /page.
                response.bodyHandler(new Handler<Buffer>() {
                    public void handle(Buffer body) {
                        results.add(response.statusCode() + " " + body);
                    }
                });
            }
        });
        assertEquals("200 hello from /page", next());
        vertx.stop();
    }

    private Object next() throws InterruptedException {
        // Waits at most 10 s for each result.
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no result within 10 s", result != null);
        return result;
    }
}
