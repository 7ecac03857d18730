package com.dynatrace.vertx.aspects;

import com.dynatrace.adk.Tagging;

/**
 * Helpers of the traced handlers.
 */
public final class Utils {

    private Utils() {
    }

    /** Names an object by class and identity, without calling its own toString. */
    public static String toString(Object object) {
        if (object == null) {
            return "null";
        }
        return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }

    /** The agent's Tagging for a trace tag, or null when there is no tag. */
    public static Tagging initTagging(String tag) {
        if (tag == null || tag.isEmpty()) {
            return null;
        }
        return new Tagging(tag);
    }
}
