/*
 * Reads length-prefixed frames from one event bus socket and dispatches each decoded message. It
 * works with the RecordParser that feeds it, switching that parser between a 4-byte header read
 * and a body read of the announced size; the size field, -1 between frames, records which of the
 * two the next buffer is. Decoded pings are answered on the same socket and everything else goes
 * to the owning bus.
 */
package org.vertx.java.core.eventbus.impl;

import com.dynatrace.adk.Tagging;
import com.dynatrace.vertx.aspects.Taggable;
import com.dynatrace.vertx.aspects.Utils;
import com.dynatrace.vertx.aspects.VertxAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.vertx.java.core.Handler;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.net.NetSocket;
import org.vertx.java.core.parsetools.RecordParser;

class DefaultEventBus$2$1 implements Handler<Buffer> {

    DefaultEventBus$2$1(DefaultEventBus$2 outerHandler, RecordParser recordparser, NetSocket netsocket) {
        outer = outerHandler;
        parser = recordparser;
        socket = netsocket;
        // Starts at -1 because the parser created alongside it begins in 4-byte mode, so the first
        // buffer is a length header.
        size = -1;
    }

    @Override
    public void handle(Buffer buff) {
        JoinPoint joinpoint = Factory.makeJP(staticPart, this, this, buff);
        handleAdvice(this, buff, joinpoint, VertxAspect.aspectOf(), buff, null, joinpoint);
    }

    // Alternates between reading a 4-byte length prefix and reading a message of that length
    private static final void handleBody(DefaultEventBus$2$1 self, Buffer buff, JoinPoint thisJoinPoint) {
        if(self.size == -1) {
            int length = buff.getInt(0);
            // A zero or negative length closes the socket; size stays -1 and the parser keeps its
            // 4-byte mode.
            if(length <= 0) {
                self.socket.close();
                return;
            }
            self.size = length;
            // Example: a header holding 120 sets size to 120 and makes the next buffer exactly 120
            // bytes, which then takes the else branch.
            self.parser.fixedSizeMode(self.size);
        } else {
            BaseMessage received = MessageFactory.read(buff);
            // A ping is answered with the shared PONG buffer and is not delivered to the bus.
            if(received.type() == MessageFactory.TYPE_PING)
                self.socket.write(DefaultEventBus.PONG);
            else
                self.outer.bus.receiveMessage(received, -1L, null, null);
            // Both resets are needed together: the parser goes back to reading a 4-byte header and
            // size returns to -1, so the next buffer is read as a length.
            self.parser.fixedSizeMode(4);
            self.size = -1;
        }
    }

    // Logs the call and runs the body inside a server PurePath when a trace tag is available
    private static final void handleAdvice(DefaultEventBus$2$1 self, Buffer buff, JoinPoint thisJoinPoint, VertxAspect aspectInstance, Object event, AroundClosure aroundClosure, JoinPoint joinpoint) {
        VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER().log(VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(), Utils.toString(joinpoint.getThis()) + ".handle(" + Utils.toString(event) + ")");
        Taggable taggable = null;
        Object target = joinpoint.getThis();
        if(target instanceof Taggable)
            taggable = Utils.cast(target);
        else
        if(event instanceof Taggable)
            taggable = Utils.cast(event);
        Tagging tagging = null;
        if(taggable != null)
            tagging = Utils.initTagging(VertxAspect.ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(taggable));
        if(tagging == null)
            handleBody(self, (Buffer)event, thisJoinPoint);
        else {
            tagging.startServerPurePath();
            try {
                handleBody(self, (Buffer)event, thisJoinPoint);
            } finally {
                tagging.endServerPurePath();
            }
        }
    }

    private static void preClinit() {
        Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$2$1.class);
        staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "handle", "org.vertx.java.core.eventbus.impl.DefaultEventBus$2$1", "org.vertx.java.core.buffer.Buffer", "buff", "", "void"), 582);
    }

    static  {
        preClinit();
    }

    int size;
    final DefaultEventBus$2 outer;
    private final RecordParser parser;
    private final NetSocket socket;
    private static JoinPoint.StaticPart staticPart;
}
