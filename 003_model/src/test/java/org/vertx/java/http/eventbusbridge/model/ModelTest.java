/*
 * JUnit tests for the event bus bridge model, checking that class lookup follows the enum's
 * declaration order, that instruction names are case-sensitive lowercase, and that
 * NoOpResponseHandler takes both a reply and a failure on a live Vert.x event bus while a later
 * send still gets its reply.
 */
package org.vertx.java.http.eventbusbridge.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.VertxFactory;
import org.vertx.java.core.eventbus.EventBus;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

public class ModelTest {

    @Test
    public void lookupByClassAnswersMappedClassesOnly() {
        Class<?>[] mapped = {String.class, Boolean.class, Byte.class, Short.class, Integer.class, Long.class,
            Float.class, Double.class, Character.class, byte[].class, JsonArray.class, JsonObject.class};
        for (int i = 0; i < mapped.length; i++) {
            // Index i in mapped must match the i-th declared EventBusMessageType constant, so
            // reordering either side breaks the test; for example, Integer.class at index 4 must
            // map to values()[4].
            assertSame(EventBusMessageType.values()[i], EventBusMessageType.lookupByClass(mapped[i]));
        }
        assertNull(EventBusMessageType.lookupByClass(Thread.class));
        // The primitive int.class is a different Class from Integer.class, so it must not be
        // found.
        assertNull(EventBusMessageType.lookupByClass(int.class));
    }

    @Test(expected = IllegalArgumentException.class)
    public void instructionsAreNamedInLowercase() {
        assertEquals(EventBusInstruction.send, EventBusInstruction.valueOf("send"));
        assertEquals(EventBusInstruction.publish, EventBusInstruction.valueOf("publish"));
        // Both assertions above must pass before this line, whose IllegalArgumentException
        // satisfies the expected attribute.
        EventBusInstruction.valueOf("SEND");
    }

    @Test
    public void noOpResponseHandlerTakesRepliesAndFailures() throws Exception {
        Vertx vertx = VertxFactory.newVertx();
        EventBus bus = vertx.eventBus();
        bus.registerHandler("echo", new Handler<Message<Object>>() {
            public void handle(Message<Object> message) {
                message.reply("echo: " + message.body());
            }
        });
        // Capacity 1 is enough because only the send to "echo" below adds a reply.
        final BlockingQueue<Object> replies = new ArrayBlockingQueue<Object>(1);
        bus.sendWithTimeout("echo", (Object) "ignored", 5000, new NoOpResponseHandler());
        // No handler is registered at "nobody", so this send can only fail.
        bus.sendWithTimeout("nobody", (Object) "ignored", 5000, new NoOpResponseHandler());
        bus.send("echo", (Object) "next", new Handler<Message>() {
            public void handle(Message reply) {
                replies.add(reply.body());
            }
        });
        // poll returns null if no reply arrives within 10 seconds, which makes the assertion fail
        // instead of hanging.
        assertEquals("echo: next", replies.poll(10, TimeUnit.SECONDS));
        vertx.stop();
    }
}
