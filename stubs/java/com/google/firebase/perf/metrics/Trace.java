package com.google.firebase.perf.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Firebase Performance's Trace: keeps its name, whether it was started and stopped,
 * its attributes and its counter metrics, for a test to read back.
 */
public class Trace {

    private final String name;
    private final Map<String, String> attributes = new ConcurrentHashMap<String, String>();
    private final Map<String, Long> metrics = new ConcurrentHashMap<String, Long>();
    private volatile boolean started;
    private volatile boolean stopped;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        stopped = true;
    }

    public void putAttribute(String attribute, String value) {
        // Any pair is stored in this stub; Firebase's Trace keeps at most five custom attributes
        // and drops those whose name or value is too long.
        attributes.put(attribute, value);
    }

    public void incrementMetric(String metricName, long incrementBy) {
        metrics.merge(metricName, incrementBy, Long::sum);
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    /** The metric's total, 0 when it was never incremented. */
    public long getLongMetric(String metricName) {
        Long value = metrics.get(metricName);
        return value == null ? 0 : value;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isStopped() {
        return stopped;
    }
}
