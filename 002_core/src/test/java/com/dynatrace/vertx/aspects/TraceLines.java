package com.dynatrace.vertx.aspects;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Test helper: collects the trace lines the traced handlers log through VertxAspect's logger. */
public final class TraceLines {

    public static final List<String> LINES = new CopyOnWriteArrayList<String>();

    // Held here so the configured logger is not collected before VertxAspect holds it.
    private static final Logger logger = Logger.getLogger(VertxAspect.class.getName());

    static {
        logger.setLevel(Level.FINE);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                LINES.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    private TraceLines() {
    }

    /** Whether a line "<handlerClass>@....handle(" was logged. */
    public static boolean logged(String handlerClass) {
        for (String line : LINES) {
            if (line.startsWith(handlerClass + "@") && line.contains(".handle(")) {
                return true;
            }
        }
        return false;
    }
}
