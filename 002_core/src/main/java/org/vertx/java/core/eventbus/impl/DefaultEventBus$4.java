/*
 * Handles the expiry of a reply timer for a sent message. When the timer fires, it logs a warning
 * and unregisters the reply handler from the message's reply address. If the sender supplied a
 * result handler, it also completes that handler with a TIMEOUT ReplyException. The public handle
 * method wraps each call in an AspectJ join point and routes it through handleAdvice. handleAdvice
 * logs the call, looks for a trace tag, and runs handleBody, bracketed by a server PurePath when a
 * tag is found.
 */
package org.vertx.java.core.eventbus.impl;

import com.dynatrace.adk.Tagging;
import com.dynatrace.vertx.aspects.Taggable;
import com.dynatrace.vertx.aspects.VertxAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.ReplyException;
import org.vertx.java.core.eventbus.ReplyFailure;
import org.vertx.java.core.impl.DefaultFutureResult;

class DefaultEventBus$4 implements Handler<Long> {

    /**
     * Owning event bus; used only to unregister the reply handler once the timer fires.
     */
    final DefaultEventBus bus;

    /**
     * Join-point description built once in the static block and shared by every instance and every
     * call.
     */
    private static JoinPoint.StaticPart staticPart;

    public void handle(final Long timerID) {
        // Both this and target are this handler, and the timer ID is the single argument recorded
        // on the join point.
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, timerID);

        // The timer ID is passed twice: once typed and once as the Object event that handleAdvice
        // inspects. The closure is null because handleAdvice calls handleBody directly.
        handleAdvice(this, timerID, joinPoint, VertxAspect.aspectOf(), timerID, null, joinPoint);
    }

    private final void handleBody(Long timerID, JoinPoint joinPoint) {
        DefaultEventBus.log.warn("Message reply handler for message.address='" + this.message.address
                + "' timed out as no reply was received - it will be removed");
        // Uses the same replyHandler instance held since construction, so the handler removed is
        // the one this timer was created alongside.
        this.bus.unregisterHandler(this.message.replyAddress, this.replyHandler);
        // A null asyncResultHandler means no outcome is reported; the timeout is then only logged
        // and the handler removed.
        if (this.asyncResultHandler != null) {
            this.asyncResultHandler.handle(new DefaultFutureResult(
                    new ReplyException(ReplyFailure.TIMEOUT, "Timed out waiting for reply")));
        }
    }

    private final BaseMessage message;
    private final Handler replyHandler;
    private final Handler asyncResultHandler;

    DefaultEventBus$4(DefaultEventBus bus, BaseMessage message, Handler replyHandler,
            Handler asyncResultHandler) {
        this.bus = bus;
        this.message = message;
        this.replyHandler = replyHandler;
        this.asyncResultHandler = asyncResultHandler;
    }

    // Runs the handler body inside a Dynatrace server PurePath when a trace tag is available.
    private static final void handleAdvice(DefaultEventBus$4 self, Long timerID, JoinPoint joinPoint,
            VertxAspect aspect, Object event, AroundClosure closure,
            JoinPoint thisJoinPoint) {
        VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER()
                .log(VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(),
                        com.dynatrace.vertx.aspects.Utils
                                .toString(thisJoinPoint.getThis()) + ".handle(" + com.dynatrace.vertx.aspects.Utils
                                        .toString(event) + ")");

        Taggable taggable = null;

        // The handler is checked first. A Long can never be Taggable because Long is final, so
        // here only the handler itself can supply a tag.
        if ((thisJoinPoint.getThis() instanceof Taggable))
            taggable = com.dynatrace.vertx.aspects.Utils.cast(thisJoinPoint.getThis());
        else if ((event instanceof Taggable))
            taggable = com.dynatrace.vertx.aspects.Utils.cast(event);
        Tagging tagging = null;
        if (taggable != null)
            tagging = com.dynatrace.vertx.aspects.Utils.initTagging(VertxAspect
                    .ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(
                            taggable));
        // Without a tag the body runs untraced. With one, the finally block closes the PurePath
        // even if handleBody throws.
        if (tagging != null) {
            tagging.startServerPurePath();
            try {
                self.handleBody((Long) event, joinPoint);
            } finally {
                tagging.endServerPurePath();
            }
        } else {
            self.handleBody((Long) event, joinPoint);
        }
    }

    static {
        // Runs at class initialization, before any handle call, so staticPart is never null when
        // makeJP reads it.
        Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$4.class);
        staticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "handle", "org.vertx.java.core.eventbus.impl.DefaultEventBus$4",
                        "java.lang.Long", "timerID", "", "void"), 699);
    }
}
