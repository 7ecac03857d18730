/*
 * Reports a delivery failure: whenever handle fires, the handler passed in is called with a new
 * failed DefaultFutureResult holding a ReplyException of type NO_HANDLERS. The call is routed
 * through the same logging and trace-tag wrapper as the other handlers, and handleBody holds the
 * actual work.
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
import org.vertx.java.core.eventbus.ReplyException;
import org.vertx.java.core.eventbus.ReplyFailure;
import org.vertx.java.core.impl.DefaultFutureResult;

class DefaultEventBus$10 implements Handler<Void> {

    DefaultEventBus$10(DefaultEventBus eventBus, Handler handler) {
        bus = eventBus;
        this.handler = handler;
    }

    @Override
    public void handle(Void v) {
        JoinPoint joinpoint = Factory.makeJP(staticPart, this, this, v);
        handleAdvice(this, v, joinpoint, VertxAspect.aspectOf(), v, null, joinpoint);
    }

    private static final void handleBody(DefaultEventBus$10 self, Void v, JoinPoint thisJoinPoint) {
        // The Void argument is ignored; a fresh exception and result are built on each call, so
        // repeated firings give the handler distinct objects.
        self.handler.handle(new DefaultFutureResult(new ReplyException(ReplyFailure.NO_HANDLERS)));
    }

    // Logs the call and runs the body inside a server PurePath when a trace tag is available
    private static final void handleAdvice(DefaultEventBus$10 self, Void v, JoinPoint thisJoinPoint, VertxAspect aspectInstance, Object event, AroundClosure aroundClosure, JoinPoint joinpoint) {
        VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER().log(VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(), Utils.toString(joinpoint.getThis()) + ".handle(" + Utils.toString(event) + ")");
        Taggable taggable = null;
        Object target = joinpoint.getThis();
        // A Void argument can only be null, and null is never an instance of Taggable, so in
        // practice only this handler instance can supply the trace tag.
        if(target instanceof Taggable)
            taggable = Utils.cast(target);
        else
        if(event instanceof Taggable)
            taggable = Utils.cast(event);
        Tagging tagging = null;
        if(taggable != null)
            tagging = Utils.initTagging(VertxAspect.ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(taggable));
        if(tagging == null)
            handleBody(self, (Void)event, thisJoinPoint);
        else {
            // Ending the PurePath in finally keeps start and end paired even if the handler
            // throws.
            tagging.startServerPurePath();
            try {
                handleBody(self, (Void)event, thisJoinPoint);
            } finally {
                tagging.endServerPurePath();
            }
        }
    }

    private static void preClinit() {
        // The static part describes handle(Void v) returning void; it is built once per class and
        // shared by every instance's join points.
        Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$10.class);
        staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "handle", "org.vertx.java.core.eventbus.impl.DefaultEventBus$10", "java.lang.Void", "v", "", "void"), 934);
    }

    static  {
        preClinit();
    }

    final DefaultEventBus bus;
    private final Handler handler;
    private static JoinPoint.StaticPart staticPart;
}
