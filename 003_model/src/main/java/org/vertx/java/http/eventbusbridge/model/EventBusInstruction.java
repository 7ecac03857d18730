package org.vertx.java.http.eventbusbridge.model;

/**
 * <p>
 *  Defines the types of messaging that a client can run against an EventBus route.
 * </p>
 */
public enum EventBusInstruction {
    /**
     * Constant names are lowercase, and Java's valueOf matches names case-sensitively.
     */
    send, // request/response
    publish // broadcast
}
