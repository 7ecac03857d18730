/*
 * Completes an event bus server listen: on success it records, as the bus's serverID, the address
 * other nodes should use, then reports the outcome. A caller-supplied listen handler receives a
 * null success result or the failure cause; without one, a failure is only logged and a success is
 * silent. The call runs through the same logging and trace-tag wrapper as the other handlers.
 */
package org.vertx.java.core.eventbus.impl;

import com.dynatrace.adk.Tagging;
import com.dynatrace.vertx.aspects.Taggable;
import com.dynatrace.vertx.aspects.Utils;
import com.dynatrace.vertx.aspects.VertxAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.AsyncResultHandler;
import org.vertx.java.core.Handler;
import org.vertx.java.core.impl.DefaultFutureResult;
import org.vertx.java.core.net.NetServer;
import org.vertx.java.core.net.impl.ServerID;

class DefaultEventBus$3 implements AsyncResultHandler<NetServer> {

    DefaultEventBus$3(DefaultEventBus eventBus, NetServer netserver, String host, Handler handler) {
        bus = eventBus;
        server = netserver;
        hostName = host;
        listenHandler = handler;
    }

    @Override
    public void handle(AsyncResult<NetServer> result) {
        JoinPoint joinpoint = Factory.makeJP(staticPart, this, this, result);
        handleAdvice(this, result, joinpoint, VertxAspect.aspectOf(), result, null, joinpoint);
    }

    private static final void handleBody(DefaultEventBus$3 self, AsyncResult result, JoinPoint thisJoinPoint) {
        if(result.succeeded()) {
            // Public port and host system properties override the actual listen address
            int publicPort = Integer.getInteger("vertx.cluster.public.port", -1);
            String publicHost = System.getProperty("vertx.cluster.public.host", null);
            if(publicPort == -1)
                publicPort = self.server.port();
            if(publicHost == null)
                publicHost = self.hostName;
            // serverID is set before the listen handler is called, so that handler can rely on it;
            // after a failure serverID is not changed here.
            self.bus.serverID = new ServerID(publicPort, publicHost);
        }
        // The result is tested again here because the listen handler must be told of either
        // outcome, not only success.
        if(self.listenHandler != null) {
            if(result.succeeded())
                self.listenHandler.handle(new DefaultFutureResult((Object) null));
            else
                self.listenHandler.handle(new DefaultFutureResult(result.cause()));
        } else if(result.failed())
            DefaultEventBus.log.error("Failed to listen", result.cause());
    }

    // Logs the call and runs the body inside a server PurePath when a trace tag is available
    private static final void handleAdvice(DefaultEventBus$3 self, AsyncResult result, JoinPoint thisJoinPoint, VertxAspect aspectInstance, Object event, AroundClosure aroundClosure, JoinPoint joinpoint) {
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
            handleBody(self, (AsyncResult)event, thisJoinPoint);
        else {
            tagging.startServerPurePath();
            try {
                handleBody(self, (AsyncResult)event, thisJoinPoint);
            } finally {
                tagging.endServerPurePath();
            }
        }
    }

    private static void preClinit() {
        Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$3.class);
        // The static part describes handle(AsyncResult) returning void and is built once for the
        // class.
        staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "handle", "org.vertx.java.core.eventbus.impl.DefaultEventBus$3", "org.vertx.java.core.AsyncResult", "asyncResult", "", "void"), 606);
    }

    static  {
        preClinit();
    }

    final DefaultEventBus bus;
    private final NetServer server;
    private final String hostName;
    private final Handler listenHandler;
    private static JoinPoint.StaticPart staticPart;
}
