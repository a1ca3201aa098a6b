/*
 * Native code calls post from any thread, while one reader loops on read; start and stop flip a
 * volatile flag that both sides check. onLevelChange stores per-category thresholds that post
 * consults before queueing.
 */
package com.tibco.ep.dtm.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Carries events from the native runtime to the NativeEventLogger, and the Logback levels back: an
 * event is posted only when its category's native level lets it through.
 */
public class NativeLogBridge {

    private final LinkedBlockingQueue<NativeLogEvent> events = new LinkedBlockingQueue<>();

    /**
     * Maps category code to native level; a category never set defaults to 1, which lets every
     * level from 1 up through.
     */
    private final Map<Integer, Integer> levels = new ConcurrentHashMap<>();

    private volatile boolean running;

    void start() {
        running = true;
    }

    void stop() {
        running = false;
    }

    /**
     * Posts a native event.
     *
     * @return true when the category's level lets it through
     */
    public boolean post(NativeLogEvent event) {
        int level = levels.getOrDefault(event.getCategoryCode(), 1);
        // For example, with level 3 set for a category, an event of level 2 is dropped and one of
        // level 3 or 4 is queued. Level 0 drops every event, as does a stopped bridge.
        if (!running || level == 0 || event.getLevel() < level) {
            return false;
        }
        // The queue is unbounded, so offer does not fail for lack of room.
        return events.offer(event);
    }

    /**
     * Waits for the next events.
     *
     * @throws LoggingException once the bridge is stopped
     */
    NativeLogEvent[] read() throws LoggingException {
        List<NativeLogEvent> batch = new ArrayList<>();
        try {
            while (batch.isEmpty()) {
                // Polling every 100 ms lets the reader notice a stop within about that time, even
                // when no events arrive.
                NativeLogEvent event = events.poll(100, TimeUnit.MILLISECONDS);
                if (event != null) {
                    batch.add(event);
                } else if (!running) {
                    // Thrown only when the queue is empty and the bridge is stopped, so events
                    // queued earlier are read out first.
                    throw new LoggingException("native log bridge stopped");
                }
            }
        } catch (InterruptedException e) {
            // events posted before the stop are still delivered
            Thread.currentThread().interrupt();
        }
        // After the first event, everything else queued is taken at once, so one batch may hold
        // many events.
        events.drainTo(batch);
        if (batch.isEmpty()) {
            // Reached only when interrupted before any event arrived.
            throw new LoggingException("native log bridge interrupted");
        }
        return batch.toArray(new NativeLogEvent[0]);
    }

    void eventsLogged() {
    }

    /**
     * Sets the native level of a category; 0 silences it.
     */
    void onLevelChange(int categoryCode, int nativeLevel) {
        levels.put(categoryCode, nativeLevel);
    }
}
