/*
 * Sends one ping over a connection and arms the timer that declares the connection dead if no pong
 * follows. Each call schedules a new DefaultEventBus$9$1 on the bus's vertx with the shared
 * ConnectionHolder and saves the timer ID in the holder. It then writes a PingMessage with the
 * bus's server ID to the holder's socket. The Long argument is not used by the body. handle goes
 * through handleAdvice, which logs the call and may wrap handleBody in a server PurePath.
 */
package org.vertx.java.core.eventbus.impl;

import com.dynatrace.adk.Tagging;
import com.dynatrace.vertx.aspects.Taggable;
import com.dynatrace.vertx.aspects.VertxAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.vertx.java.core.Handler;

class DefaultEventBus$9 implements Handler<Long> {

    /**
     * Connection state shared with the timeout handler; this class writes its timeoutID and reads
     * its socket.
     */
    final DefaultEventBus.ConnectionHolder holder;

    /**
     * Source of vertx for the timer and of the serverID written into each ping.
     */
    final DefaultEventBus bus;

    private static JoinPoint.StaticPart staticPart;

    public void handle(final Long ignore) {
        // The unused Long still becomes the join point's argument and is logged by handleAdvice.
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, ignore);

        handleAdvice(this, ignore, joinPoint, VertxAspect.aspectOf(), ignore, null, joinPoint);
    }

    private final void handleBody(Long ignore, JoinPoint joinPoint) {
        // After PING_REPLY_INTERVAL (20 s) without a pong, the connection is treated as dead.
        // Each call overwrites holder.timeoutID with the new timer ID. The ID is stored before the
        // ping is written, so it is already set when a pong can arrive.
        this.holder.timeoutID = this.bus.vertx.setTimer(DefaultEventBus.PING_REPLY_INTERVAL,
                new DefaultEventBus$9$1(this, this.holder));
        // The ping carries this bus's serverID and is written to the holder's socket, after the
        // timer ID has been saved.
        new PingMessage(this.bus.serverID).write(this.holder.socket);
    }

    // Runs the handler body inside a Dynatrace server PurePath when a trace tag is available.
    private static final void handleAdvice(DefaultEventBus$9 self, Long ignore,
            JoinPoint joinPoint, VertxAspect aspect, Object event,
            AroundClosure closure, JoinPoint thisJoinPoint) {
        VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER()
                .log(VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(),
                        com.dynatrace.vertx.aspects.Utils
                                .toString(
                                        thisJoinPoint.getThis()) + ".handle(" + com.dynatrace.vertx.aspects.Utils
                                                .toString(event) + ")");

        Taggable taggable = null;

        // Long cannot implement Taggable, being final, so the tag can only come from the handler
        // itself.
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
        // The finally block ends the PurePath even if setTimer or the socket write throws.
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

    DefaultEventBus$9(DefaultEventBus bus,
            DefaultEventBus.ConnectionHolder holder) {
        this.bus = bus;
        this.holder = holder;
    }

    static {
        // Runs once per class before any instance exists, so staticPart is set for every handle
        // call.
        Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$9.class);
        staticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "handle", "org.vertx.java.core.eventbus.impl.DefaultEventBus$9",
                        "java.lang.Long", "ignore", "", "void"), 881);
    }
}
