/*
 * Completion callback that drives DefaultAsyncFile's chunked read loop. Each successful non-empty
 * buffer advances readPos by its length and is delivered through handleData. Another doRead
 * follows unless the file is paused or has no data handler. An empty buffer ends the stream via
 * handleEnd, and a failure goes to handleException. As with the other file callbacks, handle
 * creates an AspectJ join point and calls handleAdvice, which logs and optionally runs handleBody
 * inside a traced server path taken from a Taggable handler or result.
 */
package org.vertx.java.core.file.impl;

import com.dynatrace.adk.Tagging;
import com.dynatrace.vertx.aspects.Taggable;
import com.dynatrace.vertx.aspects.Utils;
import com.dynatrace.vertx.aspects.VertxAspect;

import org.aspectj.lang.JoinPoint;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.buffer.Buffer;

class DefaultAsyncFile$3
implements Handler<AsyncResult<Buffer>> {
    /**
     * The file whose read position, flags and handlers this callback updates; set only by the
     * constructor.
     */
    final DefaultAsyncFile file;
    /**
     * Created in preClinit when the class initializes and shared by all handle calls.
     */
    private static JoinPoint.StaticPart staticPart;

    DefaultAsyncFile$3(DefaultAsyncFile defaultAsyncFile) {
        this.file = defaultAsyncFile;
    }

    @Override
    public void handle(final AsyncResult<Buffer> ar) {
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, ar);
        // The null closure reflects that the advice invokes handleBody itself rather than
        // proceeding through a closure.
        handleAdvice(this, ar, joinPoint, VertxAspect.aspectOf(), ar, null, joinPoint);
    }

    private static final void handleBody(DefaultAsyncFile$3 handler, AsyncResult ar, JoinPoint joinPoint) {
        if (ar.succeeded()) {
            // Cleared on every successful completion, including end of file, so the file no longer
            // records a read as in progress.
            handler.file.readInProgress = false;
            Buffer buff = (Buffer)ar.result();
            // A zero-length chunk is treated as end of data: readPos stays unchanged, handleData
            // is not called and no further read is issued.
            if (buff.length() == 0) {
                handler.file.handleEnd();
                return;
            }
            // The offset grows by exactly the bytes received; for example, readPos 8192 plus a
            // 4096-byte buffer gives 12288.
            handler.file.readPos += buff.length();
            handler.file.handleData(buff);
            // Checked after handleData, so a pause or handler removal made while handling this
            // chunk stops the loop before another read is requested.
            if (handler.file.paused || handler.file.dataHandler == null) return;
            handler.file.doRead();
            return;
        } else {
            // On failure readInProgress and readPos are left as they were, and no further read is
            // issued here.
            handler.file.handleException(ar.cause());
        }
    }

    // Runs the handler body inside a server PurePath when a trace tag is available
    private static final void handleAdvice(DefaultAsyncFile$3 handler, AsyncResult ar, JoinPoint outerJoinPoint, VertxAspect aspectInstance, Object event, AroundClosure aroundClosure, JoinPoint thisJoinPoint) {
        VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER().log(VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(), Utils.toString(thisJoinPoint.getThis()) + ".handle(" + Utils.toString(event) + ")");
        Taggable taggable = null;
        Object thisObject = thisJoinPoint.getThis();
        // The handler is checked before the result, so a Taggable handler's tag wins over one on
        // the result.
        if (thisObject instanceof Taggable) {
            taggable = Utils.cast(thisObject);
        } else if (event instanceof Taggable) {
            taggable = Utils.cast(event);
        }
        Tagging tag = null;
        if (taggable != null) {
            tag = Utils.initTagging(VertxAspect.ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(taggable));
        }
        // Without a tag the body runs untraced, the same logic as the traced branch.
        if (tag == null) {
            handleBody(handler, (AsyncResult)event, outerJoinPoint);
            return;
        }
        tag.startServerPurePath();
        try {
            handleBody(handler, (AsyncResult)event, outerJoinPoint);
        } finally {
            tag.endServerPurePath();
        }
    }

    static {
        preClinit();
    }

    private static void preClinit() {
        Factory factory = new Factory("DefaultAsyncFile.java", DefaultAsyncFile$3.class);
        staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "handle", "org.vertx.java.core.file.impl.DefaultAsyncFile$3", "org.vertx.java.core.AsyncResult", "ar", "", "void"), 231);
    }
}
