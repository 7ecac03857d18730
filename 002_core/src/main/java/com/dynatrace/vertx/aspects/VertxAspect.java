package com.dynatrace.vertx.aspects;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tracing aspect woven into the Vert.x handlers: the logger and level of the trace lines, and
 * access to the trace tag of a Taggable. The members keep the names the woven handlers call.
 */
public class VertxAspect {

    private static final Logger LOGGER = Logger.getLogger(VertxAspect.class.getName());

    private static final Level LEVEL = Level.FINE;

    private static final VertxAspect INSTANCE = new VertxAspect();

    public static VertxAspect aspectOf() {
        return INSTANCE;
    }

    public static Logger ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LOGGER() {
        return LOGGER;
    }

    public static Level ajc$inlineAccessFieldGet$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_VertxAspect$LEVEL() {
        return LEVEL;
    }

    public static String ajc$interMethodDispatch1$com_dynatrace_vertx_aspects_VertxAspect$com_dynatrace_vertx_aspects_Taggable$getVertxTraceTag(Taggable taggable) {
        return taggable.getVertxTraceTag();
    }
}
