package com.dynatrace.vertx.aspects;

/**
 * An object that carries a trace tag. A traced handler whose target or event is Taggable runs its
 * body inside a server trace for that tag.
 */
public interface Taggable {

    /** The trace tag carried, or null when there is none. */
    String getVertxTraceTag();
}
