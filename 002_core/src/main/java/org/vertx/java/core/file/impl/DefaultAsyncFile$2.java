/*
 * Completion callback for an asynchronous operation on DefaultAsyncFile. On success it checks the
 * context and drain state, then runs any pending close action once no writes remain outstanding.
 * On failure it passes the cause to the file's exception handling. The handle method builds an
 * AspectJ join point and routes control through handleAdvice, which logs the call and wraps
 * handleBody in a traced server path when the handler or result carries a trace tag.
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

class DefaultAsyncFile$2
implements Handler<AsyncResult<Void>> {
    /**
     * The file whose counters and pending close this callback reads; set only by the constructor.
     */
    final DefaultAsyncFile file;
    /**
     * Built once by preClinit during class initialization, so every handle call reuses the same
     * static description.
     */
    private static JoinPoint.StaticPart staticPart;

    DefaultAsyncFile$2(DefaultAsyncFile defaultAsyncFile) {
        this.file = defaultAsyncFile;
    }

    @Override
    public void handle(AsyncResult<Void> deferred) {
        // The join point records this handler as both the executing and target object, which is
        // what handleAdvice later reads through getThis.
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, deferred);
        // The result goes in twice, as the typed argument and as the event the advice inspects;
        // the closure is null because handleBody is called directly.
        handleAdvice(this, deferred, joinPoint, VertxAspect.aspectOf(), deferred, null, joinPoint);
    }

    private static final void handleBody(DefaultAsyncFile$2 handler, AsyncResult deferred, JoinPoint joinPoint) {
        if (deferred.succeeded()) {
            handler.file.checkContext();
            handler.file.checkDrained();
            // A close requested while operations are still pending waits here until the count
            // reaches zero; a null closedDeferred means no close was requested.
            if (handler.file.writesOutstanding == 0 && handler.file.closedDeferred != null) {
                handler.file.closedDeferred.run();
            }
            return;
        } else {
            // A failure skips the drain and close checks, so this callback never triggers the
            // deferred close.
            handler.file.handleException(deferred.cause());
            return;
        }
    }

    // Runs the handler body inside a server PurePath when a trace tag is available
    private static final void handleAdvice(DefaultAsyncFile$2 handler, AsyncResult deferred, JoinPoint outerJoinPoint, VertxAspect aspectInstance, Object event, AroundClosure aroundClosure, JoinPoint thisJoinPoint) {
        VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER().log(VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(), Utils.toString(thisJoinPoint.getThis()) + ".handle(" + Utils.toString(event) + ")");
        Taggable taggable = null;
        Object thisObject = thisJoinPoint.getThis();
        // The handler itself takes precedence; the result is consulted for a tag only when the
        // handler is not Taggable.
        if (thisObject instanceof Taggable) {
            taggable = Utils.cast(thisObject);
        } else if (event instanceof Taggable) {
            taggable = Utils.cast(event);
        }
        Tagging tag = null;
        if (taggable != null) {
            tag = Utils.initTagging(VertxAspect.ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(taggable));
        }
        // No tag, for example when neither object is Taggable, means the body runs with no traced
        // path around it.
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
        Factory factory = new Factory("DefaultAsyncFile.java", DefaultAsyncFile$2.class);
        staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "handle", "org.vertx.java.core.file.impl.DefaultAsyncFile$2", "org.vertx.java.core.AsyncResult", "deferred", "", "void"), 154);
    }
}
