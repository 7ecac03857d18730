/*
 * Reacts to each buffer that arrives on the holder's connection by cancelling the holder's pending
 * timeout timer and scheduling the next ping, with tracing around the work. handle wraps the call
 * in a join point and passes it to handleAdvice. handleAdvice logs the handler and the buffer
 * through VertxAspect's logger and runs handleBody. It runs handleBody inside a server PurePath
 * only when the handler or the buffer is Taggable with a non-empty tag. preClinit sets staticPart
 * once, at class load.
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

class DefaultEventBus$ConnectionHolder$3
  implements Handler<Buffer>
{
  final DefaultEventBus.ConnectionHolder holder;
  /**
   * Shared by all instances and calls. preClinit builds it in the static initializer, so it is in
   * place before the first handle.
   */
  private static JoinPoint.StaticPart staticPart;

  static {
    preClinit();
  }

  DefaultEventBus$ConnectionHolder$3(DefaultEventBus.ConnectionHolder holder)
  {
    this.holder = holder;
  }

  @Override
  public void handle(Buffer data)
  {
    JoinPoint point = Factory.makeJP(staticPart, this, this, data);
    handleAdvice(this, data, point, VertxAspect.aspectOf(), data, null, point);
  }

  private static final void handleBody(DefaultEventBus$ConnectionHolder$3 self, Buffer data, JoinPoint point)
  {
    // The buffer's content is never read: any arrival cancels the timer stored in timeoutID, and
    // schedulePing then starts the next round for the same holder.
    self.holder.this$0.vertx.cancelTimer(self.holder.timeoutID);
    self.holder.this$0.schedulePing(self.holder);
  }

  // Logs the call and runs the handler inside a server PurePath when a trace tag is available
  private static final void handleAdvice(DefaultEventBus$ConnectionHolder$3 self, Buffer data, JoinPoint thisJoinPoint, VertxAspect aspectInstance, Object event, AroundClosure aroundClosure, JoinPoint proceedingJoinPoint)
  {
		Object target = proceedingJoinPoint.getThis();
		VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER().log(
				VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(),
				Utils.toString(proceedingJoinPoint.getThis()) + ".handle("
						+ Utils.toString(event) + ")");
		Taggable taggingTarget = null;
		// The handler is checked before the buffer, so a Taggable buffer decides the tag only when
		// the handler is not Taggable.
		if (target instanceof Taggable) {
			taggingTarget = Utils.cast(target);
		} else if (event instanceof Taggable) {
			taggingTarget = Utils.cast(event);
		}

		final Tagging tagging = (taggingTarget == null) ? null : Utils
				.initTagging(VertxAspect.ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(taggingTarget));

		if (tagging == null) {
			handleBody(self, (Buffer) event, thisJoinPoint);
		} else {
			tagging.startServerPurePath();
			// try/finally keeps the PurePath closed even when cancelTimer or schedulePing throws.
			try {
				handleBody(self, (Buffer) event, thisJoinPoint);
			} finally {
				tagging.endServerPurePath();
			}
		}
  }

  private static void preClinit()
  {
    Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$ConnectionHolder$3.class);
    staticPart = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "handle",
        "org.vertx.java.core.eventbus.impl.DefaultEventBus$ConnectionHolder$3",
        "org.vertx.java.core.buffer.Buffer", "data", "", "void"), 1040);
  }
}
