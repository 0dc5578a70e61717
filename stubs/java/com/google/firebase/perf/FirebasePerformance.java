package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Performance's FirebasePerformance (not rebuilt). Nothing is sent
 * anywhere: every trace and HTTP metric made is kept in the public static lists below, oldest
 * first, with what was recorded on it, so a test can read them back.
 */
public class FirebasePerformance {

    public static final List<Trace> traces = new CopyOnWriteArrayList<Trace>();
    public static final List<HttpMetric> httpMetrics = new CopyOnWriteArrayList<HttpMetric>();

    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String traceName) {
        Trace trace = new Trace(traceName);
        traces.add(trace);
        return trace;
    }

    public HttpMetric newHttpMetric(String url, String httpMethod) {
        HttpMetric metric = new HttpMetric(url, httpMethod);
        httpMetrics.add(metric);
        return metric;
    }
}
