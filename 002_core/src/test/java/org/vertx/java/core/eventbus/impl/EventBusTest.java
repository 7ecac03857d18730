/*
 * Exercises the local event bus through one shared Vert.x instance with three handlers registered
 * once: echo replies with the body, refuse fails with code 42, and silent never answers. The send
 * tests push each reply or AsyncResult outcome into results and read it back through next. They
 * also check that the matching handler classes logged trace lines. Two tests build
 * DefaultEventBus$1 and DefaultEventBus$6 directly and call handle with a proxy Message that is
 * also Taggable. This checks the order of Tagging start, handler work and end.
 */
package org.vertx.java.core.eventbus.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.VertxFactory;
import org.vertx.java.core.eventbus.EventBus;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.eventbus.ReplyException;
import org.vertx.java.core.eventbus.ReplyFailure;

import com.dynatrace.adk.Tagging;
import com.dynatrace.vertx.aspects.Taggable;
import com.dynatrace.vertx.aspects.TraceLines;

public class EventBusTest {

    private static Vertx vertx;
    private static EventBus bus;
    /**
     * One queue per test instance, since JUnit creates a new instance for each test. A capacity of
     * 10 is well above the one or two results a test waits for.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(10);

    @BeforeClass
    public static void start() {
        TraceLines.LINES.clear();
        vertx = VertxFactory.newVertx();
        bus = vertx.eventBus();
        bus.registerHandler("echo", new Handler<Message<Object>>() {
            public void handle(Message<Object> message) {
                message.reply("echo: " + message.body());
            }
        });
        bus.registerHandler("refuse", new Handler<Message<Object>>() {
            public void handle(Message<Object> message) {
                // The result handler test expects this failure to arrive as a ReplyException with
                // RECIPIENT_FAILURE and code 42.
                message.fail(42, "refused");
            }
        });
        bus.registerHandler("silent", new Handler<Message<Object>>() {
            public void handle(Message<Object> message) {
            }
        });
    }

    @AfterClass
    public static void stop() {
        vertx.stop();
    }

    @Test
    public void replyReachesTheReplyHandler() throws Exception {
        bus.send("echo", (Object) "hello", new Handler<Message>() {
            public void handle(Message reply) {
                results.add(reply.body());
            }
        });
        assertEquals("echo: hello", next());
        assertTrue(TraceLines.logged(DefaultEventBus$1.class.getName()));
    }

    @Test
    public void resultHandlerSucceedsOnReplyAndFailsOnReplyException() throws Exception {
        // The same helper serves success and failure: a succeeded result queues the reply Message,
        // a failed one queues its cause.
        bus.sendWithTimeout("echo", (Object) "ok?", 5000, resultHandler());
        assertEquals("echo: ok?", ((Message) next()).body());
        bus.sendWithTimeout("refuse", (Object) "this", 5000, resultHandler());
        ReplyException refused = (ReplyException) next();
        assertEquals(ReplyFailure.RECIPIENT_FAILURE, refused.failureType());
        assertEquals(42, refused.failureCode());
    }

    @Test
    public void replyThatNeverComesTimesOut() throws Exception {
        // With 100 ms allowed and a handler that never replies, the TIMEOUT failure arrives well
        // before next gives up at 10 s.
        bus.sendWithTimeout("silent", (Object) "anyone?", 100, resultHandler());
        assertEquals(ReplyFailure.TIMEOUT, ((ReplyException) next()).failureType());
    }

    @Test
    public void sendToAnAddressNobodyHandlesFails() throws Exception {
        bus.sendWithTimeout("nobody", (Object) "hello?", 5000, resultHandler());
        // The assertion expects NO_HANDLERS rather than a timeout, even though 5000 ms are
        // allowed.
        assertEquals(ReplyFailure.NO_HANDLERS, ((ReplyException) next()).failureType());
        assertTrue(TraceLines.logged(DefaultEventBus$10.class.getName()));
    }

    @Test
    public void taggedEventRunsInsideAServerTraceAndAnEmptyTagDoesNot() throws Exception {
        Tagging.RECORDED.clear();
        Handler<Message> replyHandler = new Handler<Message>() {
            public void handle(Message reply) {
                Tagging.RECORDED.add("handled " + reply.body());
            }
        };
        // Tag T: the advice starts the PurePath, the reply handler records handled tagged, and
        // then the PurePath ends.
        new DefaultEventBus$1((DefaultEventBus) bus, replyHandler).handle(taggedMessage("T", "tagged"));
        // Empty tag: initTagging returns null, so only handled untagged is recorded, with no start
        // or end.
        new DefaultEventBus$1((DefaultEventBus) bus, replyHandler).handle(taggedMessage("", "untagged"));
        assertEquals(Arrays.asList("start T", "handled tagged", "end T", "handled untagged"), Tagging.RECORDED);
    }

    @Test
    public void serverTraceEndsWhenTheResultHandlerThrows() {
        Tagging.RECORDED.clear();
        Handler<AsyncResult<Message>> throwing = new Handler<AsyncResult<Message>>() {
            public void handle(AsyncResult<Message> result) {
                throw new IllegalStateException("handler failed");
            }
        };
        try {
            // The result handler throws. The catch swallows the expected exception so the
            // assertion below can check that end R was still recorded after start R.
            new DefaultEventBus$6((DefaultEventBus) bus, throwing).handle(taggedMessage("R", "reply"));
        } catch (IllegalStateException expected) {
        }
        assertEquals(Arrays.asList("start R", "end R"), Tagging.RECORDED);
    }

    /**
     * Proxy that implements both Message and Taggable: getVertxTraceTag returns tag, body returns
     * body, and every other method returns null.
     */
    private static Message taggedMessage(final String tag, final Object body) {
        return (Message) Proxy.newProxyInstance(EventBusTest.class.getClassLoader(),
                new Class<?>[] {Message.class, Taggable.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getVertxTraceTag") ? tag
                                : method.getName().equals("body") ? body : null;
                    }
                });
    }

    private <T> Handler<AsyncResult<Message<T>>> resultHandler() {
        return new Handler<AsyncResult<Message<T>>>() {
            public void handle(AsyncResult<Message<T>> result) {
                results.add(result.succeeded() ? result.result() : result.cause());
            }
        };
    }

    /**
     * Fails the test after 10 s without a result instead of blocking forever.
     */
    private Object next() throws InterruptedException {
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no result within 10 s", result != null);
        return result;
    }
}
