/*
 * Receives the outcome of opening a connection. On success, the new NetSocket goes to the
 * connection holder together with the ServerID given at construction. On failure, the owning event
 * bus cleans the connection up. handle wraps each call in a join point for handleAdvice.
 * handleAdvice logs the call through VertxAspect's logger and runs handleBody, inside a server
 * PurePath when the handler or the result is Taggable with a non-empty tag. preClinit fills the
 * shared staticPart once, at class load.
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
import org.vertx.java.core.net.NetSocket;
import org.vertx.java.core.net.impl.ServerID;

class DefaultEventBus$ConnectionHolder$4
  implements AsyncResultHandler<NetSocket>
{
  final DefaultEventBus.ConnectionHolder holder;
  /**
   * The server being connected to. Both the success path and the failure path pass it on, so
   * connected and the cleanup refer to the same server.
   */
  private final ServerID theServerID;
  private static JoinPoint.StaticPart staticPart;

  static {
    preClinit();
  }

  DefaultEventBus$ConnectionHolder$4(DefaultEventBus.ConnectionHolder holder, ServerID id)
  {
    this.holder = holder;
    theServerID = id;
  }

  @Override
  public void handle(AsyncResult<NetSocket> res)
  {
    JoinPoint point = Factory.makeJP(staticPart, this, this, res);
    handleAdvice(this, res, point, VertxAspect.aspectOf(), res, null, point);
  }

  private static final void handleBody(DefaultEventBus$ConnectionHolder$4 self, AsyncResult res, JoinPoint point)
  {
    // Only succeeded() chooses the path; on success, result() is cast to NetSocket, the type this
    // handler is declared for.
    if (res.succeeded()) {
      self.holder.connected(self.theServerID, (NetSocket)res.result());
    } else {
      // A failed connect ends in the same cleanupConnection call, with true, that the holder's
      // exception handler DefaultEventBus$ConnectionHolder$1 makes.
      self.holder.this$0.cleanupConnection(self.theServerID, self.holder, true);
    }
  }

  // Logs the call and runs the handler inside a server PurePath when a trace tag is available
  private static final void handleAdvice(DefaultEventBus$ConnectionHolder$4 self, AsyncResult res, JoinPoint thisJoinPoint, VertxAspect aspectInstance, Object event, AroundClosure aroundClosure, JoinPoint proceedingJoinPoint)
  {
		Object target = proceedingJoinPoint.getThis();
		VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER().log(
				VertxAspect.ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL(),
				Utils.toString(proceedingJoinPoint.getThis()) + ".handle("
						+ Utils.toString(event) + ")");
		Taggable taggingTarget = null;
		// Order matters: a Taggable handler supplies the tag even when the AsyncResult is Taggable
		// too.
		if (target instanceof Taggable) {
			taggingTarget = Utils.cast(target);
		} else if (event instanceof Taggable) {
			taggingTarget = Utils.cast(event);
		}

		// initTagging returns null for a null or empty tag, which sends the call down the untraced
		// branch.
		final Tagging tagging = (taggingTarget == null) ? null : Utils
				.initTagging(VertxAspect.ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(taggingTarget));

		if (tagging == null) {
			handleBody(self, (AsyncResult) event, thisJoinPoint);
		} else {
			tagging.startServerPurePath();
			// The finally block ends the PurePath whether connected or cleanupConnection returns
			// or throws.
			try {
				handleBody(self, (AsyncResult) event, thisJoinPoint);
			} finally {
				tagging.endServerPurePath();
			}
		}
  }

  private static void preClinit()
  {
    Factory factory = new Factory("DefaultEventBus.java", DefaultEventBus$ConnectionHolder$4.class);
    staticPart = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "handle",
        "org.vertx.java.core.eventbus.impl.DefaultEventBus$ConnectionHolder$4",
        "org.vertx.java.core.AsyncResult", "res", "", "void"), 1056);
  }
}
