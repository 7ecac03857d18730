/*
 * Stand-in for the tracing agent's Tagging API, which no registry serves. It does not talk to an
 * agent: it records each server trace started and ended for its tag, so a run can see them.
 */
package com.dynatrace.adk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tagging {

    /** Every server trace start and end seen, as "start TAG" / "end TAG". */
    public static final List<String> RECORDED = new CopyOnWriteArrayList<String>();

    private final String tag;

    public Tagging(String tag) {
        this.tag = tag;
    }

    public void startServerPurePath() {
        record("start " + tag);
    }

    public void endServerPurePath() {
        record("end " + tag);
    }

    private static void record(String event) {
        RECORDED.add(event);
        System.out.println("[Tagging stand-in] server trace " + event);
    }
}
