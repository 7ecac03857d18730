/*
 * Fires when a ping sent on a connection gets no pong in time, and tears that connection down. The
 * timer carrying it is armed by DefaultEventBus$9, which passes itself as outer along with the
 * shared ConnectionHolder. handleBody logs a warning, then calls cleanupConnection with the
 * holder's server ID, the holder and true. handle wraps each call in a join point and routes it
 * through handleAdvice, which may open a server PurePath around handleBody.
 */
package org.vertx.java.core.eventbus.impl;

import com.dynatrace.adk.Tagging;
import com.dynatrace.vertx.aspects.Taggable;
import com.dynatrace.vertx.aspects.VertxAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.vertx.java.core.Handler;

class DefaultEventBus$9$1 implements Handler<Long> {

    /**
     * Enclosing ping handler; reached only to get its bus.
     */
    final DefaultEventBus$9 outer;

    private static JoinPoint.StaticPart staticPart;

    public void handle(final Long timerID) {
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, timerID);

        handleAdvice(this, timerID, joinPoint, VertxAspect.aspectOf(), timerID, null, joinPoint);
    }

    private final void handleBody(Long timerID, JoinPoint joinPoint) {
        // The timer ID and holder are included so the warning can be matched to the timer ID that
        // DefaultEventBus$9 stored in holder.timeoutID.
        DefaultEventBus.log.warn("No pong from server " + this.outer.bus.serverID
                + " - will consider it dead, timerID: " + timerID + " holder " + this.holder);
        // theServerID is read from the holder when the timer fires, not when this handler was
        // constructed.
        this.outer.bus.cleanupConnection(this.holder.theServerID, this.holder, true);
    }

    /**
     * Shared with DefaultEventBus$9, which creates a new instance of this class for each ping,
     * always passing the same holder.
     */
    private final DefaultEventBus.ConnectionHolder holder;

    DefaultEventBus$9$1(DefaultEventBus$9 outer,
            DefaultEventBus.ConnectionHolder holder) {
        this.outer = outer;
        this.holder = holder;
    }

    // Runs the handler body inside a Dynatrace server PurePath when a trace tag is available.
    private static final void handleAdvice(DefaultEventBus$9$1 self, Long timerID,
            JoinPoint joinPoint, VertxAspect aspect, Object event,
            AroundClosure closure, JoinPoint thisJoinPoint) {
        VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER()
                .log(VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(),
                        com.dynatrace.vertx.aspects.Utils
                                .toString(
                                        thisJoinPoint.getThis()) + ".handle(" + com.dynatrace.vertx.aspects.Utils
                                                .toString(event) + ")");

        Taggable taggable = null;

        // Long is final and cannot be Taggable, so only this handler can provide the trace tag
        // here.
        if ((thisJoinPoint.getThis() instanceof Taggable))
            taggable = com.dynatrace.vertx.aspects.Utils
                    .cast(thisJoinPoint.getThis());
        else if ((event instanceof Taggable))
            taggable = com.dynatrace.vertx.aspects.Utils.cast(event);
        Tagging tagging = null;
        if (taggable != null)
            tagging = com.dynatrace.vertx.aspects.Utils.initTagging(VertxAspect
                    .ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(
                            taggable));
        // The finally block closes the PurePath even if cleanupConnection throws.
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
        // Class initialization fills staticPart before the first handle call.
        Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$9$1.class);
        staticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "handle", "org.vertx.java.core.eventbus.impl.DefaultEventBus$9$1",
                        "java.lang.Long", "timerID", "", "void"), 884);
    }
}
