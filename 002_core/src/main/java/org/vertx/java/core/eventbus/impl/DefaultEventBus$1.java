/*
 * Adapts a raw Message callback so that each message reaching handle is passed unchanged to the
 * handler given at construction, with a tracing wrapper around that forwarding. handle builds a
 * join point from the class-wide static part and hands it to handleAdvice, which logs the call,
 * looks for a trace tag and then calls handleBody, the only place replyHandler is invoked.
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
import org.vertx.java.core.eventbus.Message;

class DefaultEventBus$1 implements Handler<Message<String>> {

    DefaultEventBus$1(DefaultEventBus eventBus, Handler handler) {
        bus = eventBus;
        replyHandler = handler;
    }

    @Override
    public void handle(Message msg) {
        // The join point records this instance as both caller and target and msg as the sole
        // argument; staticPart is filled by the static initializer, so it is set before any
        // instance can run handle.
        JoinPoint joinpoint = Factory.makeJP(staticPart, this, this, msg);
        handleAdvice(this, msg, joinpoint, VertxAspect.aspectOf(), msg, null, joinpoint);
    }

    private static final void handleBody(DefaultEventBus$1 self, Message msg, JoinPoint thisJoinPoint) {
        self.replyHandler.handle(msg);
    }

    // Logs the call and runs the body inside a server PurePath when a trace tag is available
    private static final void handleAdvice(DefaultEventBus$1 self, Message msg, JoinPoint thisJoinPoint, VertxAspect aspectInstance, Object event, AroundClosure aroundClosure, JoinPoint joinpoint) {
        VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER().log(VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(), Utils.toString(joinpoint.getThis()) + ".handle(" + Utils.toString(event) + ")");
        Taggable taggable = null;
        Object target = joinpoint.getThis();
        // The handler itself is checked before the message, so a tag on the handler wins even when
        // the message also carries one.
        if(target instanceof Taggable)
            taggable = Utils.cast(target);
        else
        if(event instanceof Taggable)
            taggable = Utils.cast(event);
        Tagging tagging = null;
        if(taggable != null)
            tagging = Utils.initTagging(VertxAspect.ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(taggable));
        // No Taggable, or an initTagging result of null, means the body runs with no PurePath
        // around it.
        if(tagging == null)
            handleBody(self, (Message)event, thisJoinPoint);
        else {
            tagging.startServerPurePath();
            try {
                handleBody(self, (Message)event, thisJoinPoint);
            } finally {
                tagging.endServerPurePath();
            }
        }
    }

    private static void preClinit() {
        Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$1.class);
        staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "handle", "org.vertx.java.core.eventbus.impl.DefaultEventBus$1", "org.vertx.java.core.eventbus.Message", "msg", "", "void"), 106);
    }

    static  {
        preClinit();
    }

    final DefaultEventBus bus;
    private final Handler replyHandler;
    private static JoinPoint.StaticPart staticPart;
}
