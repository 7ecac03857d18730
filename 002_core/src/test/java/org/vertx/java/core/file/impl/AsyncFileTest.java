/*
 * Checks asynchronous file writes and reads on one shared Vert.x instance and one temporary path.
 * It also checks that a failed write reaches the file's exception handler inside a server trace.
 * The first test writes TEXT, waits for drain and close, then reopens the file and reads it back
 * in chunks. The second test builds DefaultAsyncFile$2 directly and feeds it a Taggable failed
 * AsyncResult. Results travel from the event loop to the test thread through results and next.
 */
package org.vertx.java.core.file.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.file.AsyncFile;

import com.dynatrace.adk.Tagging;
import com.dynatrace.vertx.aspects.Taggable;
import com.dynatrace.vertx.aspects.TraceLines;

public class AsyncFileTest {

    private static Vertx vertx;
    private static File file;
    /**
     * 2000 lines of the form line i plus a newline: 10 lines of 7 chars, 90 of 8, 900 of 9 and
     * 1000 of 10. That makes 18890 chars in all, which is the file length expected after close.
     */
    private static final String TEXT = text();
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(10);

    @BeforeClass
    public static void start() throws Exception {
        TraceLines.LINES.clear();
        vertx = VertxFactory.newVertx();
        file = File.createTempFile("asyncfile", ".txt");
        // Only the unique path is kept; the file itself is deleted, so the first open starts
        // without it.
        file.delete();
    }

    @AfterClass
    public static void stop() {
        file.delete();
        vertx.stop();
    }

    @Test
    public void writeDrainsAndClosesAfterTheOutstandingWriteThenReadsBackInChunks() throws Exception {
        vertx.fileSystem().open(file.getPath(), new Handler<AsyncResult<AsyncFile>>() {
            public void handle(AsyncResult<AsyncFile> opened) {
                AsyncFile asyncFile = opened.result();
                // A limit of 1024 is far below the 18890-byte write that follows, so the test
                // waits for a drain event next.
                asyncFile.setWriteQueueMaxSize(1024);
                asyncFile.write(new Buffer(TEXT));
                asyncFile.drainHandler(new Handler<Void>() {
                    public void handle(Void event) {
                        results.add("drained");
                    }
                });
                // close is requested right after the write. Its callback reads the length on disk,
                // which the assertion expects to equal TEXT.length().
                asyncFile.close(new Handler<AsyncResult<Void>>() {
                    public void handle(AsyncResult<Void> closed) {
                        results.add("closed " + closed.succeeded() + " at " + file.length());
                    }
                });
            }
        });
        assertEquals("drained", next());
        assertEquals("closed true at " + TEXT.length(), next());
        assertTrue(TraceLines.logged(DefaultAsyncFile$2.class.getName()));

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
                        // Requires more than one chunk; a single chunk queues a string that fails
                        // the comparison with TEXT.
                        results.add(chunks[0] > 1 ? all.toString() : "one chunk only");
                    }
                });
            }
        });
        assertEquals(TEXT, next());
        assertTrue(TraceLines.logged(DefaultAsyncFile$3.class.getName()));
    }

    @Test
    public void failedWriteReachesTheExceptionHandlerInsideTheTrace() throws Exception {
        Tagging.RECORDED.clear();
        vertx.fileSystem().open(file.getPath(), new Handler<AsyncResult<AsyncFile>>() {
            public void handle(AsyncResult<AsyncFile> opened) {
                DefaultAsyncFile asyncFile = (DefaultAsyncFile) opened.result();
                asyncFile.exceptionHandler(new Handler<Throwable>() {
                    public void handle(Throwable cause) {
                        Tagging.RECORDED.add("exception " + cause.getMessage());
                    }
                });
                // Runs on the event loop inside the open callback. The tagged failure W, with
                // cause disk full, is expected to reach the exception handler between start W and
                // end W.
                new DefaultAsyncFile$2(asyncFile).handle(taggedFailure("W", new Exception("disk full")));
                // RECORDED is read right after handle returns, so the list holds what that call
                // recorded synchronously.
                results.add(Tagging.RECORDED.toString());
                asyncFile.close();
            }
        });
        assertEquals("[start W, exception disk full, end W]", next());
    }

    @SuppressWarnings("unchecked")
    private static AsyncResult<Void> taggedFailure(final String tag, final Throwable cause) {
        return (AsyncResult<Void>) Proxy.newProxyInstance(AsyncFileTest.class.getClassLoader(),
                new Class<?>[] {AsyncResult.class, Taggable.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        return name.equals("getVertxTraceTag") ? tag : name.equals("cause") ? cause
                                : name.equals("succeeded") ? (Object) false : name.equals("failed") ? (Object) true : null;
                    }
                });
    }

    private static String text() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            text.append("line ").append(i).append('\n');
        }
        return text.toString();
    }

    private Object next() throws InterruptedException {
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no result within 10 s", result != null);
        return result;
    }
}
