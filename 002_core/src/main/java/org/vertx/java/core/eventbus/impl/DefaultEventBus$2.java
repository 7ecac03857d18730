/*
 * Prepares each new socket accepted by the event bus server for framed reading. For every
 * connection, handle creates a RecordParser that starts in fixed 4-byte mode and binds it to a new
 * DefaultEventBus$2$1 holding the parser, the socket and this handler. It then installs the parser
 * as the socket's data handler, so incoming bytes flow from socket to parser to frame handler.
 * Nothing is shared between connections; each gets its own parser and its own frame state.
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
import org.vertx.java.core.net.NetSocket;
import org.vertx.java.core.parsetools.RecordParser;

class DefaultEventBus$2 implements Handler<NetSocket> {

    DefaultEventBus$2(DefaultEventBus eventBus) {
        bus = eventBus;
    }

    @Override
    public void handle(NetSocket socket) {
        JoinPoint joinpoint = Factory.makeJP(staticPart, this, this, socket);
        // The socket is passed both as the join point argument and as event; a socket that is
        // Taggable is only consulted when this handler is not.
        handleAdvice(this, socket, joinpoint, VertxAspect.aspectOf(), socket, null, joinpoint);
    }

    private static final void handleBody(DefaultEventBus$2 self, NetSocket socket, JoinPoint thisJoinPoint) {
        // The parser is created with a null output because its output handler needs the parser
        // itself; setOutput closes that loop.
        RecordParser parser = RecordParser.newFixed(4, null);
        Handler handler = new DefaultEventBus$2$1(self, parser, socket);
        parser.setOutput(handler);
        // Installing the parser last means the socket delivers data only once the parser has its
        // output.
        socket.dataHandler(parser);
    }

    // Logs the call and runs the body inside a server PurePath when a trace tag is available
    private static final void handleAdvice(DefaultEventBus$2 self, NetSocket socket, JoinPoint thisJoinPoint, VertxAspect aspectInstance, Object event, AroundClosure aroundClosure, JoinPoint joinpoint) {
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
            handleBody(self, (NetSocket)event, thisJoinPoint);
        else {
            tagging.startServerPurePath();
            try {
                handleBody(self, (NetSocket)event, thisJoinPoint);
            } finally {
                tagging.endServerPurePath();
            }
        }
    }

    private static void preClinit() {
        Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$2.class);
        staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "handle", "org.vertx.java.core.eventbus.impl.DefaultEventBus$2", "org.vertx.java.core.net.NetSocket", "socket", "", "void"), 578);
    }

    static  {
        preClinit();
    }

    final DefaultEventBus bus;
    private static JoinPoint.StaticPart staticPart;
}
