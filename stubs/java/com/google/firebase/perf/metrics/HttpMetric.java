package com.google.firebase.perf.metrics;

/**
 * Stand-in for Firebase Performance's HttpMetric: keeps the request's URL and method, whether it
 * was started and stopped, and the response code and payload sizes set on it (-1 when not set),
 * for a test to read back.
 */
public class HttpMetric {

    /**
     * Only the getters read the URL and method in this stub, and start and stop just set flags;
     * Firebase's HttpMetric times the request between start and stop and sends the metric on stop.
     */
    private final String url;
    private final String httpMethod;
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile int httpResponseCode = -1;
    private volatile long requestPayloadSize = -1;
    private volatile long responsePayloadSize = -1;

    public HttpMetric(String url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        stopped = true;
    }

    public void setHttpResponseCode(int responseCode) {
        httpResponseCode = responseCode;
    }

    public void setRequestPayloadSize(long bytes) {
        requestPayloadSize = bytes;
    }

    public void setResponsePayloadSize(long bytes) {
        responsePayloadSize = bytes;
    }

    public String getUrl() {
        return url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isStopped() {
        return stopped;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public long getRequestPayloadSize() {
        return requestPayloadSize;
    }

    public long getResponsePayloadSize() {
        return responsePayloadSize;
    }
}
