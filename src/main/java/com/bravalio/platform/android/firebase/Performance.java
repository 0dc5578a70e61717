/*
 * Wraps Firebase Performance tracing: startTrace and startHttpMetric create a Trace or HttpMetric
 * from the shared FirebasePerformance instance and start it before returning. The caller keeps
 * that handle, passes it to the attribute, metric and payload setters, and ends it with the
 * matching stop method. No state is held here.
 */
package com.bravalio.platform.android.firebase;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

public class Performance {

    public static Trace startTrace(String traceName){
        Trace trace = FirebasePerformance.getInstance().newTrace(traceName);
        trace.start();
        return trace;
    }

    public static void putTraceAttribute(Trace trace, String attributeName, String attributeValue){
        trace.putAttribute(attributeName, attributeValue);
    }

    /**
     * incrementBy is added to the metric's current count, so two calls with 3 give 6.
     */
    public static void incrementTraceMetric(Trace trace, String metricName, long incrementBy){
        trace.incrementMetric(metricName, incrementBy);
    }

    public static void stopTrace(Trace trace){
        trace.stop();
    }

    public static HttpMetric startHttpMetric(String url, String httpMethod){
        HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(url, httpMethod);
        metric.start();
        return metric;
    }

    public static void setHttpResponseCode(HttpMetric metric, int responseCode){
        metric.setHttpResponseCode(responseCode);
    }

    public static void setRequestPayloadSize(HttpMetric metric, long requestPaylodSize){
        metric.setRequestPayloadSize(requestPaylodSize);
    }

    public static void setResponsePayloadSize(HttpMetric metric, long responsePayloadSize){
        metric.setResponsePayloadSize(responsePayloadSize);
    }

    public static void stopHttpMetric(HttpMetric metric){
        metric.stop();
    }

}
