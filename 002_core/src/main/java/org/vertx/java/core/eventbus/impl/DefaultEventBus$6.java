/*
 * Adapts a reply message into an async result for the sender's handler. A reply whose body is a
 * ReplyException becomes a failed result carrying that exception. Any other reply becomes a
 * successful result wrapping the whole Message, not just its body. If no handler was supplied, the
 * reply is dropped with an error log. handle routes through handleAdvice, which runs handleBody
 * inside a server PurePath when the handler or reply carries a trace tag.
 */
package org.vertx.java.core.eventbus.impl;

import com.dynatrace.adk.Tagging;
import com.dynatrace.vertx.aspects.Taggable;
import com.dynatrace.vertx.aspects.VertxAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.eventbus.ReplyException;
import org.vertx.java.core.impl.DefaultFutureResult;

class DefaultEventBus$6
    implements Handler<Message<Object>>
{
  final DefaultEventBus bus;
  /**
   * Sender's result handler; may be null, which handleBody checks on every reply.
   */
  private final Handler handler;
  private static JoinPoint.StaticPart staticPart;

  DefaultEventBus$6(DefaultEventBus bus, Handler handler)
  {
    this.bus = bus;
    this.handler = handler;
  }

  public void handle(Message<Object> reply)
  {
    // The reply becomes the join point's only argument, so it is the event handleAdvice logs and
    // inspects for a tag.
    JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, reply);

    handleAdvice(this, reply, joinPoint, VertxAspect.aspectOf(), reply, null, joinPoint);
  }

  private final void handleBody(Message<Object> reply, JoinPoint joinPoint)
  {
    DefaultFutureResult result;
    // Example: a reply whose body is a ReplyException with TIMEOUT yields a failed result. A reply
    // whose body is the string "ok" yields a succeeded result whose value is the Message itself.
    if ((reply.body() instanceof ReplyException))
      result = new DefaultFutureResult((ReplyException)reply.body());
    else {
      result = new DefaultFutureResult(reply);
    }
    // The result is built before this check, so with a null handler it is simply discarded after
    // the error is logged.
    if (this.handler != null) {
      this.handler.handle(result);
    } else
      DefaultEventBus.log.error("Reply sent by sender was not expecting one");
  }

  // Runs the handler body inside a Dynatrace server PurePath when a trace tag is available.
  private static final void handleAdvice(DefaultEventBus$6 self, Message<Object> reply, JoinPoint joinPoint, VertxAspect aspect, Object event, AroundClosure closure, JoinPoint thisJoinPoint)
  {
    VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER().log(VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(), com.dynatrace.vertx.aspects.Utils.toString(thisJoinPoint.getThis()) + ".handle(" + com.dynatrace.vertx.aspects.Utils.toString(event) + ")");

    Taggable taggable = null;

    // A Message argument may be Taggable, so a tag can come from the reply when the handler has
    // none.
    if ((thisJoinPoint.getThis() instanceof Taggable))
      taggable = com.dynatrace.vertx.aspects.Utils.cast(thisJoinPoint.getThis());
    else if ((event instanceof Taggable))
      taggable = com.dynatrace.vertx.aspects.Utils.cast(event);
    Tagging tagging = null;
    if (taggable != null)
      tagging = com.dynatrace.vertx.aspects.Utils.initTagging(VertxAspect.ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(taggable));
    // The finally block ends the PurePath even when the sender's handler throws.
    if (tagging != null) {
      tagging.startServerPurePath();
      try {
        self.handleBody((Message<Object>)event, joinPoint);
      } finally {
        tagging.endServerPurePath();
      }
    } else {
      self.handleBody((Message<Object>)event, joinPoint);
    }
  }

  static
  {
    // Built once at class load; every handle call reuses staticPart.
    Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$6.class);
    staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "handle", "org.vertx.java.core.eventbus.impl.DefaultEventBus$6", "org.vertx.java.core.eventbus.Message", "reply", "", "void"), 751);
  }
}
