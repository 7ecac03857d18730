/*
 * Maps each supported Java payload class to a constant, so the class of a message body can be
 * turned into its transmission type.
 */
package org.vertx.java.http.eventbusbridge.model;

import java.util.HashMap;
import java.util.Map;

import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * <p>
 *  Describes the various types of valid transmissions via the EventBus.
 * </p>
 */
public enum EventBusMessageType {

    String(String.class),

    // Primitives
    Boolean(Boolean.class),
    Byte(Byte.class),
    Short(Short.class),
    Integer(Integer.class),
    Long(Long.class),
    Float(Float.class),
    Double(Double.class),
    Character(Character.class),

    // Binary
    ByteArray(byte[].class),

    // VertX
    JsonArray(JsonArray.class),
    JsonObject(JsonObject.class);

    /**
     * Filled once by the static block below; keys are exact classes, so a subclass of a listed
     * type finds no entry.
     */
    private static Map<Class, EventBusMessageType> lookupByClass
        = new HashMap<Class, EventBusMessageType>();

    static {
        for (EventBusMessageType messageType : values()) {
            lookupByClass.put(messageType.clazz, messageType);
        }
    }

    private Class clazz;

    private EventBusMessageType(Class clazz) {
        this.clazz = clazz;
    }

    /**
     * Returns null for any unlisted class, e.g. int.class, which differs from Integer.class.
     */
    public static EventBusMessageType lookupByClass(Class clazz) {
        return lookupByClass.get(clazz);
    }
}
