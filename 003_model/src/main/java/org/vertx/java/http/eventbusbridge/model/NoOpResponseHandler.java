package org.vertx.java.http.eventbusbridge.model;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;

/**
 * <p>
 *  A response handler for EventBus sends that ignores any reply it receives.
 * </p>
 */
public final class NoOpResponseHandler implements Handler<AsyncResult<Message<Object>>> {

    /**
     * Failed results are discarded too, since the event is never inspected.
     */
    @Override
    public void handle(AsyncResult<Message<Object>> event) {}
}
