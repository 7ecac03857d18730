/*
 * Continues a send once the lookup of subscriber server IDs for a message completes. On success
 * with at least one server ID, the message goes to those subscribers via sendToSubs. On success
 * with a null or empty result, it is handed to receiveMessage on this bus instead. On failure only
 * the cause is logged. handle builds a join point and goes through handleAdvice, which may wrap
 * handleBody in a server PurePath.
 */
package org.vertx.java.core.eventbus.impl;

import com.dynatrace.adk.Tagging;
import com.dynatrace.vertx.aspects.Taggable;
import com.dynatrace.vertx.aspects.VertxAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.AsyncResultHandler;
import org.vertx.java.core.Handler;
import org.vertx.java.core.net.impl.ServerID;
import org.vertx.java.core.spi.cluster.ChoosableIterable;

class DefaultEventBus$5
    implements AsyncResultHandler<ChoosableIterable<ServerID>>
{
  final DefaultEventBus bus;
  private final BaseMessage message;
  /**
   * Passed through to sendToSubs or receiveMessage as is; this class never reads or cancels it.
   */
  private final long timeoutID;
  private final Handler asyncResultHandler;
  private final Handler replyHandler;
  /**
   * Set once by the static block; shared by all instances.
   */
  private static JoinPoint.StaticPart staticPart;

  DefaultEventBus$5(DefaultEventBus bus, BaseMessage message, long timeoutID, Handler asyncResultHandler, Handler replyHandler)
  {
    this.bus = bus;
    this.message = message;
    this.timeoutID = timeoutID;
    this.asyncResultHandler = asyncResultHandler;
    this.replyHandler = replyHandler;
  }

  public void handle(AsyncResult<ChoosableIterable<ServerID>> event)
  {
    // Records this handler as both this and target, and the lookup result as the only argument.
    JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, event);

    handleAdvice(this, event, joinPoint, VertxAspect.aspectOf(), event, null, joinPoint);
  }

  private final void handleBody(AsyncResult event, JoinPoint joinPoint)
  {
    // event.result() is read only after succeeded() returns true, so a failed lookup never reaches
    // it.
    if (event.succeeded())
    {
      ChoosableIterable serverIDs = (ChoosableIterable)event.result();
      // Null and empty are treated alike: a lookup returning an empty iterable takes the same
      // receiveMessage path as one returning null.
      if ((serverIDs != null) && (!serverIDs.isEmpty()))
        this.bus.sendToSubs(serverIDs, this.message, this.timeoutID, this.asyncResultHandler, this.replyHandler);
      else
        this.bus.receiveMessage(this.message, this.timeoutID, this.asyncResultHandler, this.replyHandler);
    }
    else {
      // Neither asyncResultHandler nor replyHandler is called on this path; the only outcome is
      // the logged cause.
      DefaultEventBus.log.error("Failed to send message", event.cause());
    }
  }

  // Runs the handler body inside a Dynatrace server PurePath when a trace tag is available.
  private static final void handleAdvice(DefaultEventBus$5 self, AsyncResult event, JoinPoint joinPoint, VertxAspect aspect, Object eventObject, AroundClosure closure, JoinPoint thisJoinPoint)
  {
    VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER().log(VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(), com.dynatrace.vertx.aspects.Utils.toString(thisJoinPoint.getThis()) + ".handle(" + com.dynatrace.vertx.aspects.Utils.toString(eventObject) + ")");

    Taggable taggable = null;

    // The handler wins over the event when both are Taggable. AsyncResult is an interface, so the
    // event may carry the tag when the handler does not.
    if ((thisJoinPoint.getThis() instanceof Taggable))
      taggable = com.dynatrace.vertx.aspects.Utils.cast(thisJoinPoint.getThis());
    else if ((eventObject instanceof Taggable))
      taggable = com.dynatrace.vertx.aspects.Utils.cast(eventObject);
    Tagging tagging = null;
    if (taggable != null)
      tagging = com.dynatrace.vertx.aspects.Utils.initTagging(VertxAspect.ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(taggable));
    // endServerPurePath sits in finally, so a throw from sendToSubs or receiveMessage still closes
    // the PurePath.
    if (tagging != null) {
      tagging.startServerPurePath();
      try {
        self.handleBody((AsyncResult)eventObject, joinPoint);
      } finally {
        tagging.endServerPurePath();
      }
    } else {
      self.handleBody((AsyncResult)eventObject, joinPoint);
    }
  }

  static
  {
    // Class initialization completes this before any instance method runs, so staticPart is set
    // for every handle call.
    Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$5.class);
    staticPart = factory.makeSJP("method-execution", factory.makeMethodSig("1", "handle", "org.vertx.java.core.eventbus.impl.DefaultEventBus$5", "org.vertx.java.core.AsyncResult", "event", "", "void"), 720);
  }
}
