package com.calvinor.android.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Run state of background updates by tag, so a service does not start a second update while one
 * is still running.
 */
public final class UpdateState {
    public static final int IDLE = 0;
    public static final int RUNNING = 1;

    public final Map<String, Integer> states = new ConcurrentHashMap<String, Integer>();

    public boolean isRunning(String tag) {
        Integer state = states.get(tag);
        return state != null && state == RUNNING;
    }
}
