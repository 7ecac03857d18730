/*
 * Runs a fixed script against one local Vert.x instance. It covers event-bus sends with a reply
 * handler and result handlers, a timeout and an unhandled address. It then covers a two-node
 * cluster, an asynchronous file write and read, an HTTP round trip and a few calls into the bridge
 * model. Every step hands its outcome from the event loop to the main thread through the shared
 * results queue, and next blocks up to 30 s for each. The steps therefore run strictly one after
 * another. Trace lines from VertxAspect's logger are printed to the console, interleaved with the
 * step output.
 */
package org.vertx.java.http.eventbusbridge.example;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.VertxFactory;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.eventbus.EventBus;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.eventbus.ReplyException;
import org.vertx.java.core.file.AsyncFile;
import org.vertx.java.core.http.HttpClientResponse;
import org.vertx.java.core.http.HttpServer;
import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.http.eventbusbridge.model.EventBusInstruction;
import org.vertx.java.http.eventbusbridge.model.EventBusMessageType;
import org.vertx.java.http.eventbusbridge.model.NoOpResponseHandler;

/**
 * Short example: starts Vert.x with the traced core and drives each part on input it makes,
 * printing the results and the trace lines of the traced handlers.
 */
public class Example {

    /**
     * A capacity of 100 is far above the one or two outcomes any step waits for; add would throw
     * IllegalStateException if it were ever exceeded.
     */
    private static final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(100);

    public static void main(String[] args) throws Exception {
        // Uses the same name as VertxAspect's logger, so the handler added here receives its trace
        // lines.
        Logger trace = Logger.getLogger("com.dynatrace.vertx.aspects.VertxAspect");
        ConsoleHandler console = new ConsoleHandler();
        console.setLevel(Level.FINE);
        // Prints only the message, prefixed and one per line, so trace lines stand apart from the
        // step output.
        console.setFormatter(new SimpleFormatter() {
            @Override
            public String format(java.util.logging.LogRecord record) {
                return "  [trace] " + record.getMessage() + "\n";
            }
        });
        trace.addHandler(console);
        // Both the logger and the console handler are set to FINE, the level VertxAspect logs at;
        // with either left at its default INFO, the lines would be dropped.
        trace.setLevel(Level.FINE);

        Vertx vertx = VertxFactory.newVertx();
        EventBus bus = vertx.eventBus();
        bus.registerHandler("echo", new Handler<Message<Object>>() {
            public void handle(Message<Object> message) {
                message.reply("echo: " + message.body());
            }
        });
        bus.registerHandler("refuse", new Handler<Message<Object>>() {
            public void handle(Message<Object> message) {
                message.fail(42, "refused " + message.body());
            }
        });
        // Never replies, so step 3 ends by timeout.
        bus.registerHandler("silent", new Handler<Message<Object>>() {
            public void handle(Message<Object> message) {
            }
        });

        System.out.println("1. send with a reply handler");
        bus.send("echo", (Object) "hello", new Handler<Message>() {
            public void handle(Message reply) {
                results.add(reply.body());
            }
        });
        System.out.println("   reply: " + next());

        System.out.println("2. send with a result handler");
        // echo succeeds with the reply body, and refuse fails with code 42 through a
        // ReplyException; resultHandler turns both into a printable line.
        bus.sendWithTimeout("echo", (Object) "ok?", 5000, resultHandler());
        System.out.println("   " + next());
        bus.sendWithTimeout("refuse", (Object) "this", 5000, resultHandler());
        System.out.println("   " + next());

        System.out.println("3. send whose reply never comes");
        // 200 ms is all the time allowed for a reply from silent, which never answers.
        bus.sendWithTimeout("silent", (Object) "anyone?", 200, resultHandler());
        System.out.println("   " + next());

        System.out.println("4. send to an address nobody handles");
        // nobody has no handler; the printed line shows the failure type.
        bus.sendWithTimeout("nobody", (Object) "hello?", 5000, resultHandler());
        System.out.println("   " + next());

        System.out.println("5. clustered event bus, two nodes on 127.0.0.1");
        clustered();

        System.out.println("6. async file write");
        // createTempFile followed by delete gives a fresh path with no file on it.
        File file = File.createTempFile("example", ".txt");
        file.delete();
        final StringBuilder text = new StringBuilder();
        // The same 2000 lines as in AsyncFileTest, 18890 characters, well above the 1024 write
        // queue limit set below.
        for (int i = 0; i < 2000; i++) {
            text.append("line ").append(i).append('\n');
        }
        vertx.fileSystem().open(file.getPath(), new Handler<AsyncResult<AsyncFile>>() {
            public void handle(AsyncResult<AsyncFile> opened) {
                final AsyncFile asyncFile = opened.result();
                asyncFile.setWriteQueueMaxSize(1024);
                asyncFile.write(new Buffer(text.toString()));
                asyncFile.drainHandler(new Handler<Void>() {
                    public void handle(Void event) {
                        results.add("drained");
                    }
                });
                asyncFile.close(new Handler<AsyncResult<Void>>() {
                    public void handle(AsyncResult<Void> closed) {
                        results.add("closed after the outstanding write: " + closed.succeeded());
                    }
                });
            }
        });
        // The two outcomes are read in order: drained first, then the close result.
        System.out.println("   " + next());
        System.out.println("   " + next());
        // Compares the length on disk with the text length once close has reported.
        System.out.println("   file length: " + file.length() + " of " + text.length());

        System.out.println("7. async file read");
        vertx.fileSystem().open(file.getPath(), new Handler<AsyncResult<AsyncFile>>() {
            public void handle(AsyncResult<AsyncFile> opened) {
                final Buffer all = new Buffer();
                final int[] chunks = {0};
                AsyncFile asyncFile = opened.result();
                asyncFile.dataHandler(new Handler<Buffer>() {
                    public void handle(Buffer chunk) {
                        chunks[0]++;
                        all.appendBuffer(chunk);
                    }
                });
                asyncFile.endHandler(new Handler<Void>() {
                    public void handle(Void event) {
                        // Reports the chunk count and whether the joined chunks equal the written
                        // text.
                        results.add(chunks[0] + " chunks, content equal: " + all.toString().equals(text.toString()));
                    }
                });
            }
        });
        System.out.println("   " + next());
        file.delete();

        System.out.println("8. HTTP client request");
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed again and the port is reused
        // for the server.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        HttpServer server = vertx.createHttpServer().requestHandler(new Handler<HttpServerRequest>() {
            public void handle(HttpServerRequest request) {
                request.response().end("hello from " + request.path());
            }
        });
        server.listen(port, "127.0.0.1", new Handler<AsyncResult<HttpServer>>() {
            public void handle(AsyncResult<HttpServer> listening) {
                results.add(listening.succeeded());
            }
        });
        // Waits for listen to succeed before the client sends; the returned value itself is
        // discarded.
        next();
        vertx.createHttpClient().setHost("127.0.0.1").setPort(port).getNow("/page", new Handler<HttpClientResponse>() {
            public void handle(final HttpClientResponse response) {
                response.bodyHandler(new Handler<Buffer>() {
                    public void handle(Buffer body) {
                        results.add(response.statusCode() + " " + body);
                    }
                });
            }
        });
        System.out.println("   response: " + next());

        System.out.println("9. event-bus bridge model");
        System.out.println("   lookupByClass(Integer.class): " + EventBusMessageType.lookupByClass(Integer.class));
        System.out.println("   lookupByClass(Thread.class): " + EventBusMessageType.lookupByClass(Thread.class));
        System.out.println("   instructions: " + java.util.Arrays.toString(EventBusInstruction.values()));
        // The reply to this send goes to NoOpResponseHandler. The following send then shows that
        // the bus still delivers replies afterwards.
        bus.sendWithTimeout("echo", (Object) "ignored", 5000, new NoOpResponseHandler());
        bus.send("echo", (Object) "after the no-op handler", new Handler<Message>() {
            public void handle(Message reply) {
                results.add(reply.body());
            }
        });
        System.out.println("   send with NoOpResponseHandler done; next reply: " + next());
        vertx.stop();
        // exit ends the process regardless of any threads the Vert.x instances may still run,
        // including the two clustered ones from step 5.
        System.exit(0);
    }

    private static void clustered() throws Exception {
        // Each instance is started and awaited in turn through clusteredVertx before the handler
        // is registered on the first.
        final Vertx first = clusteredVertx();
        final Vertx second = clusteredVertx();
        first.eventBus().registerHandler("cluster.echo", new Handler<Message<Object>>() {
            public void handle(Message<Object> message) {
                message.reply("answered by the first node: " + message.body());
            }
        }, new Handler<AsyncResult<Void>>() {
            public void handle(AsyncResult<Void> registered) {
                results.add(registered.succeeded());
            }
        });
        // Waits for the registration result, so the send from the second node has a handler to
        // find.
        next();
        second.eventBus().sendWithTimeout("cluster.echo", (Object) "from the second node", 10000, resultHandler());
        System.out.println("   " + next());
        System.out.println("   waiting 21 s for the keep-alive ping and its pong...");
        // Idle wait during which the connection between the nodes is left to the keep-alive
        // exchange named in the printed text.
        Thread.sleep(21000);
        first.eventBus().close(new Handler<AsyncResult<Void>>() {
            public void handle(AsyncResult<Void> closed) {
                System.out.println("   first node closed: " + closed.succeeded());
            }
        });
        // Gives the close 2 s before the second node sends again. The 2000 ms send timeout bounds
        // that last attempt, and resultHandler prints its outcome.
        Thread.sleep(2000);
        second.eventBus().sendWithTimeout("cluster.echo", (Object) "after the first node closed", 2000, resultHandler());
        System.out.println("   " + next());
    }

    private static Vertx clusteredVertx() throws Exception {
        VertxFactory.newVertx(0, "127.0.0.1", new Handler<AsyncResult<Vertx>>() {
            public void handle(AsyncResult<Vertx> started) {
                results.add(started.succeeded() ? started.result() : started.cause());
            }
        });
        Object started = next();
        // A failed start queues the cause instead of a Vertx; it is rethrown here, wrapped.
        if (started instanceof Throwable) {
            throw new IllegalStateException("clustered Vert.x did not start", (Throwable) started);
        }
        return (Vertx) started;
    }

    private static <T> Handler<AsyncResult<Message<T>>> resultHandler() {
        return new Handler<AsyncResult<Message<T>>>() {
            public void handle(AsyncResult<Message<T>> result) {
                if (result.succeeded()) {
                    results.add("succeeded: " + result.result().body());
                } else {
                    // Assumes every failure cause is a ReplyException; the queued line shows its
                    // failure type and message.
                    ReplyException cause = (ReplyException) result.cause();
                    results.add("failed: " + cause.failureType() + " " + cause.getMessage());
                }
            }
        };
    }

    private static Object next() throws InterruptedException {
        // Throws instead of returning null, so a step that never completes stops the example after
        // 30 s.
        Object result = results.poll(30, TimeUnit.SECONDS);
        if (result == null) {
            throw new IllegalStateException("no result within 30 s");
        }
        return result;
    }
}
