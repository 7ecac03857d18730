/*
 * Starts two clustered Vert.x instances once for the class. The first test checks that a send from
 * the second instance reaches a handler registered on the first and that the reply comes back. The
 * second test checks that the first instance's event bus server closes a socket that sends four
 * zero bytes. Asynchronous outcomes land in the shared results queue, and next waits up to 60 s
 * for each one.
 */
package org.vertx.java.core.eventbus.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.VertxFactory;
import org.vertx.java.core.eventbus.Message;

import com.dynatrace.vertx.aspects.TraceLines;

/** Two clustered Vert.x instances on 127.0.0.1 (Hazelcast settings in cluster.xml). */
public class ClusteredEventBusTest {

    private static final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(10);
    private static Vertx first;
    private static Vertx second;

    @BeforeClass
    public static void start() throws Exception {
        // Cleared before the instances start, so the logged checks later only look at lines
        // produced after this point.
        TraceLines.LINES.clear();
        first = clusteredVertx();
        second = clusteredVertx();
    }

    @Test
    public void sendReachesTheOtherNodeAndItsReplyComesBack() throws Exception {
        first.eventBus().registerHandler("cluster.echo", new Handler<Message<Object>>() {
            public void handle(Message<Object> message) {
                message.reply("first node: " + message.body());
            }
        }, new Handler<AsyncResult<Void>>() {
            public void handle(AsyncResult<Void> registered) {
                results.add(registered.succeeded());
            }
        });
        // The send is made only after registration succeeded, so it has a handler to find.
        assertEquals(true, next());
        second.eventBus().send("cluster.echo", (Object) "hello", new Handler<Message>() {
            public void handle(Message reply) {
                results.add(reply.body());
            }
        });
        assertEquals("first node: hello", next());
        assertTrue(TraceLines.logged(DefaultEventBus$3.class.getName()));
        assertTrue(TraceLines.logged(DefaultEventBus$2$1.class.getName()));
    }

    @Test
    public void zeroLengthFrameClosesTheConnection() throws Exception {
        int port = ((DefaultEventBus) first.eventBus()).serverID.port;
        assertTrue(port > 0);
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        // Sends four zero bytes; the test expects the server to close the socket, which read
        // reports as -1. The 10 s socket timeout turns a hang into a SocketTimeoutException.
        socket.getOutputStream().write(new byte[4]);
        InputStream in = socket.getInputStream();
        assertEquals(-1, in.read());
        socket.close();
    }

    private static Vertx clusteredVertx() throws Exception {
        VertxFactory.newVertx(0, "127.0.0.1", new Handler<AsyncResult<Vertx>>() {
            public void handle(AsyncResult<Vertx> started) {
                results.add(started.succeeded() ? started.result() : started.cause());
            }
        });
        // The cast fails with ClassCastException if startup failed and a Throwable was queued
        // instead of a Vertx.
        return (Vertx) next();
    }

    private static Object next() throws InterruptedException {
        Object result = results.poll(60, TimeUnit.SECONDS);
        assertTrue("no result within 60 s", result != null);
        return result;
    }
}
